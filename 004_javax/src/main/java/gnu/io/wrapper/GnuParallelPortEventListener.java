/*
 * Bridges gnu.io parallel port events to a javax.comm listener. Each incoming event is rebuilt as
 * a javax.comm event whose source is the port given at construction, then passed on in the same
 * call.
 */
package gnu.io.wrapper;

import gnu.io.ParallelPortEvent;
import gnu.io.ParallelPortEventListener;

import javax.comm.ParallelPort;

public class GnuParallelPortEventListener implements ParallelPortEventListener {

	private javax.comm.ParallelPortEventListener listener = null;
	private ParallelPort port = null;

	public GnuParallelPortEventListener(
		ParallelPort port,
		javax.comm.ParallelPortEventListener listener) {

		this.port = port;
		this.listener = listener;
	}

	public void parallelEvent(ParallelPortEvent sourceEvent) {

		int eventType = 0;
		javax.comm.ParallelPortEvent event;

		// Buffer and error types are translated; any other type leaves eventType at 0, and the
		// event is still forwarded.
		switch (sourceEvent.getEventType()) {
			case ParallelPortEvent.PAR_EV_BUFFER :
				eventType =
					javax
						.comm
						.ParallelPortEvent
						.PAR_EV_BUFFER;
				break;
			case ParallelPortEvent.PAR_EV_ERROR :
				eventType = javax.comm.ParallelPortEvent.PAR_EV_ERROR;
				break;
			default :
				break;
		}
		// Old and new values are copied unchanged from the gnu.io event.
		event =
			new javax.comm.ParallelPortEvent(
				this.port,
				eventType,
				sourceEvent.getOldValue(),
				sourceEvent.getNewValue());

		this.listener.parallelEvent(event);
	}

}
