// Stand-in for the unavailable tmax.* library class tmax.webt.io.WebtCarrayBuffer, written for this project.
package tmax.webt.io;

import java.io.DataOutputStream;
import java.io.IOException;

import tmax.webt.WebtBuffer;

/** A buffer of raw bytes (type code 1). */
public class WebtCarrayBuffer extends WebtBuffer {
	static final int TYPE_CODE = 1;

	public WebtCarrayBuffer() {
		super(new WebtHeader());
		getHeader().buffer = this;
	}

	public String getBufferTypeString() {
		return "CARRAY";
	}

	public void serialize(DataOutputStream out) throws IOException {
		getHeader().write(out, TYPE_CODE);
	}
}
