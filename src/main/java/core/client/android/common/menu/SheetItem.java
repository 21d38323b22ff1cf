package core.client.android.common.menu;

/**
 * One entry of a bottom-sheet menu: its label and the action it stands for.
 */
public class SheetItem {

    private final String label;
    private final int actionId;

    public SheetItem(String label, int actionId) {
        this.label = label;
        this.actionId = actionId;
    }

    public String getLabel() {
        return label;
    }

    public int getActionId() {
        return actionId;
    }

    @Override
    public String toString() {
        return label;
    }
}
