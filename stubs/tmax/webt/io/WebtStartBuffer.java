// Stand-in for the unavailable tmax.* library class tmax.webt.io.WebtStartBuffer, written for this project.
package tmax.webt.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import tmax.webt.WebtBuffer;

/**
 * The session start message (TPSTART, message type 1, type code 3). Its body is user, password,
 * domain and domain password, each a 32-byte NUL-padded field, then the int.
 */
public class WebtStartBuffer extends WebtBuffer {
	static final int TYPE_CODE = 3;
	static final int FIELD_SIZE = 32;

	private String userName;
	private String password;
	private String domainName;
	private String domainPassword;
	private int flags;

	public WebtStartBuffer(String userName, String password, String domainName,
			String domainPassword, int flags) {
		super(new WebtHeader());
		getHeader().buffer = this;
		getHeader().setMessageType(1);
		this.userName = userName;
		this.password = password;
		this.domainName = domainName;
		this.domainPassword = domainPassword;
		this.flags = flags;
		ByteBuffer body = ByteBuffer.allocate(FIELD_SIZE * 4 + 4);
		body.put(WebtHeader.field(userName, FIELD_SIZE));
		body.put(WebtHeader.field(password, FIELD_SIZE));
		body.put(WebtHeader.field(domainName, FIELD_SIZE));
		body.put(WebtHeader.field(domainPassword, FIELD_SIZE));
		body.putInt(flags);
		setBytes(body.array());
	}

	/** Never null. */
	public String getUserName() {
		return (userName == null) ? "" : userName;
	}

	/** Never null. */
	public String getDomainPassword() {
		return (domainPassword == null) ? "" : domainPassword;
	}

	public String getBufferTypeString() {
		return "START";
	}

	public void serialize(DataOutputStream out) throws IOException {
		getHeader().write(out, TYPE_CODE);
	}

	/** Takes the strings and the int back from a received body; missing parts stay empty or 0. */
	void readBody(byte[] body) {
		userName = WebtHeader.text(body, 0, FIELD_SIZE);
		password = WebtHeader.text(body, FIELD_SIZE, FIELD_SIZE);
		domainName = WebtHeader.text(body, FIELD_SIZE * 2, FIELD_SIZE);
		domainPassword = WebtHeader.text(body, FIELD_SIZE * 3, FIELD_SIZE);
		flags = (body.length >= FIELD_SIZE * 4 + 4) ? ByteBuffer.wrap(body).getInt(FIELD_SIZE * 4) : 0;
		setBytes(body);
	}
}
