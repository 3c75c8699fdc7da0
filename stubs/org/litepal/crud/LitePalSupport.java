/*
 * Stand-in for LitePal's LitePalSupport (org.litepal.crud): a model saves itself through the
 * LitePal stand-in beside it.
 */
package org.litepal.crud;

import org.litepal.LitePal;

public class LitePalSupport {

    public boolean save() {
        LitePal.save(this);
        return true;
    }
}
