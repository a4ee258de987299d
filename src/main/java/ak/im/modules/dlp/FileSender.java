package ak.im.modules.dlp;

/** Sends the files that the DLP check held back, once the user chose how to send them. */
public interface FileSender {
	void sendFile();
}
