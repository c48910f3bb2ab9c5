package com.mivorio.dev902825.app1033807;

public interface ItemClickListener {
    void onItemClick(int position);
}
