package unnamed;

/** One keyed value of a Template, with a numeric code and a detail text. */
public final class InfoRecord {
	public String key;
	public int code;
	public String value;
	public String detail;

	public InfoRecord(String key, int code, String value, String detail) {
		this.key = key;
		this.code = code;
		this.value = value;
		this.detail = detail;
	}

	public final String toString() {
		// Example: key "tel", code 2, value "123", detail "home" gives "tel=123 (2, home)".
		return key + "=" + value + " (" + code + ", " + detail + ")";
	}
}
