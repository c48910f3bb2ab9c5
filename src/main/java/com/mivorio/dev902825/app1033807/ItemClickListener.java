/*
 * A callback that receives only the position; the listener must look up the item itself.
 */
package com.mivorio.dev902825.app1033807;

/**
 * Told the adapter position of a list cell that was tapped.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
