/**
 * While BaseCanvas.running stays true, calls BaseCanvas.collectGarbage about once a second,
 * ignoring sleep interruptions.
 */
final class UpdateLoop implements Runnable {

    public final void run() {
        while (BaseCanvas.running) {
            BaseCanvas.collectGarbage();
            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
        }
    }
}
