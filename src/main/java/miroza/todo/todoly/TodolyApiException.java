package miroza.todo.todoly;

import miroza.todo.TaskApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class TodolyApiException extends TaskApiException {

	private static final long serialVersionUID = 1L;
	private JSONObject errResp = null;

	public TodolyApiException(Throwable cause) {
		super(cause);
	}

	/**
	 * Constructor
	 * 
	 * @param resp
	 */
	public TodolyApiException(JSONObject resp) {
		super();
		errResp = resp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		String string = "";
		if (errStr != null) {
			string = errStr;
		} else if (errResp != null) {
			try {
				// A response without ErrorMessage yields an empty message.
				string = (String) errResp.get("ErrorMessage");
			} catch (JSONException e) {
			}
		} else {
			string = getCause() != null ? getCause().getMessage()
					: "Unknown Error";
		}
		return string;
	}

	/**
	 * Returns the error code of the error response, or 0 if there is none
	 */
	public int getErrorCode() {
		int errCode = 0;
		if (errResp != null) {
			try {
				// ErrorCode is read as a string and converted to a number; a missing key leaves
				// the result at 0.
				errCode = Integer.valueOf((String) errResp.get("ErrorCode"));
			} catch (JSONException e) {
			}
		}

		return errCode;
	}

}
