package eu.fenvatia.elo.ix.helperplugins.structures;

/**
 * False until a matching group member was found.
 */
public class IsUserInADGroupResult {
    private boolean result = false;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }
}
