/*
 * A mutable event filled through setters; reset starts false and resetPage null, so an instance
 * posted without setters asks for no reload.
 */
package ringtone.maker.modules.event;

import ringtone.maker.modules.main.MainFragment;

/**
 * Asks the main screen to reload the given page when reset is true.
 */
public class ResetIsRefreshData {
    private boolean reset;
    private MainFragment.PageType resetPage;

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public MainFragment.PageType getResetPage() {
        return resetPage;
    }

    public void setResetPage(MainFragment.PageType resetPage) {
        this.resetPage = resetPage;
    }
}
