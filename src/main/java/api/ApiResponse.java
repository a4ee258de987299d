package api;

/**
 * The common answer of the app server's account APIs: returnCode 0 is success, description tells
 * why not.
 */
public class ApiResponse {
    private int returnCode;
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
