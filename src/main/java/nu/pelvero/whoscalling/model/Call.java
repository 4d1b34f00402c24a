/*
 * Holds one incoming call: the number, caller name, time and optional line, plus flags for
 * telemarketing, blocked, protected and unknown numbers. Objects are mutable, and plugins such as
 * the area code lookup change the caller name in place. equals compares all eight fields, while
 * hashCode uses only the number, name and line.
 */
package nu.pelvero.whoscalling.model;

import java.util.Date;
import java.util.Objects;

/**
 * Represents an incoming call.
 */
public class Call implements Cloneable {

	private String srcNumber;
	private String callerName;
	private Date callDate;
	/**
	 * Null when the call is not tied to a line; isMultiLine depends only on this field.
	 */
	private Integer line;
	private boolean telemarketing;
	private boolean blocked;
	private boolean protectedNumber;
	private boolean unknownNumber;


	/**
	 * Leaves line null, so isMultiLine is false. JdbcDao builds calls read back from the database
	 * this way.
	 */
	public Call(String srcNumber, String callerName, Date date) {
		this.srcNumber = srcNumber;
		this.callerName = callerName;
		this.callDate = date;
	}

	public Call(String srcNumber, String callerName, Date date, Integer line) {
		this.srcNumber = srcNumber;
		this.callerName = callerName;
		this.callDate = date;
		this.line = line;
	}

	public Date getCallDate() {
		return callDate;
	}

	public void setCallDate(Date callDate) {
		this.callDate = callDate;
	}

	public String getSrcNumber() {
		return srcNumber;
	}

	public void setSrcNumber(String srcNumber) {
		this.srcNumber = srcNumber;
	}

	public String getCallerName() {
		return callerName;
	}

	public void setCallerName(String callerName) {
		this.callerName = callerName;
	}

	public Integer getLine() {
		return line;
	}

	public void setLine(Integer line) {
		this.line = line;
	}

	/**
	 * True for any non-null line, including 0.
	 */
	public boolean isMultiLine() {
		if (line != null)
			return true;
		return false;
	}

	public boolean getTelemarketing() {
		return telemarketing;
	}

	public void setTelemarketing(boolean tm) {
		telemarketing = tm;
	}

	public boolean getBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isProtectedNumber() {
		return protectedNumber;
	}

	public void setProtectedNumber(boolean protectedNumber) {
		this.protectedNumber = protectedNumber;
	}

	public boolean isUnknownNumber() {
		return unknownNumber;
	}

	public void setUnknownNumber(boolean unknownNumber) {
		this.unknownNumber = unknownNumber;
	}

	@Override
	public String toString() {
		// Null fields print as "null". The protected and unknown flags are left out, and the text
		// ends with a newline.
		StringBuffer strBuf = new StringBuffer("Src number: ");
		strBuf.append(getSrcNumber());
		strBuf.append(", Caller name: ");
		strBuf.append(getCallerName());
		strBuf.append(", Line: ");
		strBuf.append(getLine());
		strBuf.append(", Date: ");
		strBuf.append(getCallDate());
		strBuf.append(", Telemarketing: ");
		strBuf.append(getTelemarketing());
		strBuf.append(", Blocked: ");
		strBuf.append(getBlocked());
		strBuf.append("\n");
		return strBuf.toString();
	}

	/**
	 * Compares the properties of the objects.
	 * Two calls are equal if the properties are equal in both objects.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof Call)) {
			return false;
		}
		Call comparedCall = (Call) obj;

		try {
			// The same pattern repeats for each nullable field. The check is skipped when both
			// sides are null. If only this call's value is null, equals returns false. If only the
			// compared call's value is null, a NullPointerException is thrown and caught below as
			// false. For example, null against "555" gives false either way.
			if (((comparedCall.getSrcNumber() != null) || (getSrcNumber() != null))
					&& !(comparedCall.getSrcNumber().equals(getSrcNumber()))) {
				return false;
			}
			if (((comparedCall.getLine() != null) || (getLine() != null))
					&& !(comparedCall.getLine().equals(getLine()))) {
				return false;
			}
			if (((comparedCall.getCallerName() != null) || (getCallerName() != null))
					&& !(comparedCall.getCallerName().equals(getCallerName()))) {
				return false;
			}
			// Dates are compared by millisecond value, so a Timestamp read from JDBC and a Date
			// for the same millisecond count as equal.
			if ((comparedCall.getCallDate() != null || getCallDate() != null)
			        && (comparedCall.getCallDate().getTime() != getCallDate().getTime())) {
				return false;
			}
			if (comparedCall.getTelemarketing() != getTelemarketing()) {
				return false;
			}
			if (comparedCall.getBlocked() != getBlocked()) {
				return false;
			}
			if (comparedCall.isProtectedNumber() != isProtectedNumber()) {
				return false;
			}
			if (comparedCall.isUnknownNumber() != isUnknownNumber()) {
				return false;
			}
		} catch (NullPointerException npe) {
			// Reached when the compared call has null in a field where this call has a value.
			return false;
		}
		return true;
	}

	/**
	 * Equal calls have equal numbers, names and lines, so they hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(srcNumber, callerName, line);
	}

}
