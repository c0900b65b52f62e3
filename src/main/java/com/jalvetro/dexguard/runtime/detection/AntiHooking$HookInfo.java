/*
 * Records hooking findings as a set of b values plus a state field ge, which setAverted moves
 * between c.gJ and c.fw. mergeHookingInfo folds another record's findings and state into this one,
 * and encodeReturn packs the findings and state into an int code. The static counters fw and fs
 * are advanced modulo 128 in every method, which keeps them in 0..127.
 */
package com.jalvetro.dexguard.runtime.detection;

import java.util.EnumSet;
import java.util.Iterator;

public final class AntiHooking$HookInfo {
    private static int fw = 0;
    private static int fs = 1;
    int ge = c.fs;
    EnumSet nR = EnumSet.noneOf(b.class);

    public final void setAverted(boolean averted) {
        int step = fs + 93;
        fw = step % 128;
        // (ge & ~0) << 1 plus ~ge equals ge - 1, so an even step reads a.nx[ge - 1] and an odd
        // step reads a.nx[ge & 1].
        int kind = step % 2 == 0 ? a.nx[((this.ge & ~0) << 1) + ~this.ge] : a.nx[this.ge & 1];
        // Only lookup results 1 or 2 let the state change; any other value leaves ge unchanged.
        if (kind != 1 && kind != 2) {
            return;
        }
        int state;
        if (averted) {
            step = ((fw | 0x2b) << 1) - (fw ^ 0x2b);
            fs = step % 128;
            state = c.gJ;
        } else {
            state = c.fw;
            step = fs + 103;
            fw = step % 128;
            if (step % 2 != 0) {
                // always throws NullPointerException
                ((AntiHooking$HookInfo) null).super$hashCode();
            }
        }
        this.ge = state;
        step = fw + 122 - 1;
        fs = step % 128;
    }

    public final int encodeReturn(int code) {
        int flag = 0x40000000;
        if (!this.nR.isEmpty()) {
            // (x ^ m) | (x & m) equals x | m, so any recorded finding sets the top bit 0x80000000.
            code = code ^ 0x80000000 | 0x80000000 & code;
        }
        boolean averted;
        if (this.ge == c.gJ) {
            int step = (fw | 0x77) + (fw & 0x77);
            fs = step % 128;
            averted = true;
        } else {
            int step = (fw | 0x29) + (fw & 0x29);
            fs = step % 128;
            if (step % 2 == 0) {
                // always throws NullPointerException
                ((AntiHooking$HookInfo) null).super$hashCode();
            }
            averted = false;
        }
        if (!averted) {
            int step = fw + 98 - 1;
            fs = step % 128;
            if (step % 2 == 0) {
                // always throws NullPointerException
                ((AntiHooking$HookInfo) null).super$hashCode();
            }
            flag = 0;
        } else {
            int step = fs + 50 - 1;
            fw = step % 128;
        }
        // Same identity: result is code | flag, which adds 0x40000000 only when ge equals c.gJ.
        int result = flag & code | code ^ flag;
        Iterator it = this.nR.iterator();
        int step = ((fs & 0x3f) << 1) + (fs ^ 0x3f);
        fw = step % 128;
        while (it.hasNext()) {
            // Each finding sets bit 29 minus its ordinal, so ordinal 0 gives 0x20000000; for code
            // 5, one ordinal-0 finding and the averted state, the result is 0xE0000005.
            int bit = 1 << (29 - ((b) it.next()).ordinal());
            result = bit & result | result ^ bit;
        }
        step = ((fw & 0x4b) << 1) + (fw ^ 0x4b);
        fs = step % 128;
        return result;
    }

    public final void mergeHookingInfo(AntiHooking$HookInfo info) {
        boolean averted = true;
        int step = (fw | 0x7b) + (fw & 0x7b);
        fs = step % 128;
        // An empty incoming set leaves this record unchanged.
        if (!info.nR.isEmpty()) {
            step = ((fs | 0x35) << 1) - (fs ^ 0x35);
            fw = step % 128;
            step = fs + 55;
            fw = step % 128;
            this.nR.addAll(info.nR);
            if (info.ge != c.gJ) {
                averted = false;
            } else {
                step = fw + 35;
                fs = step % 128;
            }
            // The incoming record's state replaces this one's: averted only if info.ge equals
            // c.gJ, and still subject to the a.nx check in setAverted.
            setAverted(averted);
            step = fw + 60 - 1;
            fs = step % 128;
        }
        step = (fw | 0x59) + (fw & 0x59);
        fs = step % 128;
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
