package contract;

/**
 * The cloud storage directories: listing, creating, renaming and deleting them, checking a new
 * name, and the used and total capacity.
 */
public interface MiYunClassifyContract {
    void queryMiyunClassify();

    void queryMiyunCapacity();

    void checkNameValidity(String name);

    void createMiyunClassify(String name);

    void modifyMiyunClassify(String name, long directoryId);

    void deleteMiyunClassify(long directoryId);

    void destory();
}
