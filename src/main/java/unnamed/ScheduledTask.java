/*
 * Timer task that calls advanceStage on its logo canvas each time it fires.
 */
package unnamed;

import java.util.TimerTask;

public class ScheduledTask extends TimerTask {
	private LogoCanvas owner=null;

	public ScheduledTask(LogoCanvas logocanvas) {
		owner=logocanvas;
	}

	@Override
	public void run() {

		owner.advanceStage();

	}

}
