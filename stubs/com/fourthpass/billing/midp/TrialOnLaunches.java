/*
 * Stand-in for the billing library's trial check (com.fourthpass.billing.midp), which no registry
 * serves. It answers unpaid: the trial is over, as on a phone whose trial has run out. Nothing
 * here sets paid; only tests do, by reflection.
 */
package com.fourthpass.billing.midp;

import javax.microedition.midlet.MIDlet;

public final class TrialOnLaunches
{
    private static boolean paid = false;

    private TrialOnLaunches()
    {
    }

    /** True when the trial is over, which is always unless paid. */
    public static boolean expirationOnLaunches(MIDlet midlet)
    {
        return !paid;
    }

    /** Called once the check has passed; the stand-in has nothing to record. */
    public static void setIsCheckedExpiration()
    {
    }
}
