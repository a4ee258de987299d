package common;

/** Takes the key-value results that an external app hands back over IPC. */
public interface IPCBindCallback {

    void handleKV(String key, String value);
}
