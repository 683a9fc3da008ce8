// Stand-in for the unavailable tmax.* library class tmax.webt.io.WebtControlBuffer, written for this project.
package tmax.webt.io;

import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.WebtBuffer;

/** A control message (type code 2); it may carry bytes too. */
public class WebtControlBuffer extends WebtBuffer {
	static final int TYPE_CODE = 2;

	public WebtControlBuffer(int messageType) {
		super(new WebtHeader());
		getHeader().buffer = this;
		getHeader().setMessageType(messageType);
	}

	public String getBufferTypeString() {
		return "CONTROL";
	}

	public void serialize(DataOutputStream out) throws IOException {
		getHeader().write(out, TYPE_CODE);
	}
}
