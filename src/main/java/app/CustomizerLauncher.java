/*
 * Creates and shows a Customizer frame, printing the stack trace of any exception.
 */
package app;

class CustomizerLauncher implements Runnable {
	public void run() {
		try {
			Customizer frame = new Customizer();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
