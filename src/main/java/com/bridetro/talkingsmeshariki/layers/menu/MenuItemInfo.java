/*
 * Holds one menu button's animation name, icon resource and state code, with a query for each
 * state.
 */
package com.bridetro.talkingsmeshariki.layers.menu;

public class MenuItemInfo {
    private String name;
    private int iconRes;
    // 1 - purchased, 2 - new sequence, 4 - locked or viewed, 8 - no product descriptor
    private int state;

    public MenuItemInfo(final String name, final int iconRes, final int state) {
        this.name = name;
        this.iconRes = iconRes;
        this.state = state;
    }
    public boolean isSelectable(){
         return state==4 || state==2;
    }
    public boolean isLocked(){
        return state==8;
    }
    public boolean isSequential(){
        return state==2;
    }
    public boolean isInstalled(){
        return state==1;
    }

    /**
     * newState 1 always sets state 1, and state 2 becomes 4 on newState 4; every other request is
     * ignored. For example, state 2 given 4 becomes 4, and a later request for 2 leaves it at 4.
     */
    public void updateState(int newState){
        //locked item has been bought
        if ((state== 4) && (newState==1)){
            state= 1;
        }
        //new sequence has been viewed
        if ((state== 2) && (newState==4)){
            state= 4;
        }
        if (newState==1) {
            state = 1;
        }
    }

    public int getState(){
        return state;
    }

    public String getName(){
        return name;
    }
    public int getIconRes(){
        return iconRes;
    }
}
