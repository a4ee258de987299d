package wealedger;

import java.util.ArrayList;
import java.util.List;

/** The red packet themes as the wallet server lists them. */
public class RedPacketThemeResponse {
	private int code;
	private String message;
	private List<RedPacketTheme> data = new ArrayList<>();

	public int getCode() { return code; }
	public String getMessage() { return message; }
	public List<RedPacketTheme> getData() { return data; }
}
