// Stand-in for the item-touch-helper demo's holder interface, which no registry serves: a list
// holder told when a drag or swipe starts on it and when it ends.
package itemtouchhelperdemo.helper;

public interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
