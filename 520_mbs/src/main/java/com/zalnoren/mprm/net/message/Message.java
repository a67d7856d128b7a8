package com.zalnoren.mprm.net.message;

import java.io.DataOutputStream;

/**
 * A message of a type: its body is written to {@link #getOutput()}.
 */
public interface Message {

	/** @return the stream the message body is written to */
	DataOutputStream getOutput();
}
