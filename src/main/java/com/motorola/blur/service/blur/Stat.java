package com.motorola.blur.service.blur;

import java.util.Date;

/**
 * Statistics kinds.
 */
public class Stat {

    /** One value, with the time it was last set. */
    public static class Single implements IStat {
        private final String mName;
        private String mValue;
        private long mTime;

        private Single(String name) {
            mName = name;
        }

        /**
         * Creates the stat and registers it with the core service, which must be running. If the
         * name is taken by another Single, that one is returned.
         */
        public static Single newInstance(String name, BlurServiceMother.StatLevels level) {
            Single stat = new Single(name);
            if (!BlurServiceMother.registerStat(name, stat, level)) {
                return (Single) BlurServiceMother.getStat(name);
            }
            return stat;
        }

        public synchronized void set(String value) {
            mValue = value;
            mTime = System.currentTimeMillis();
        }

        @Override
        public synchronized String report(boolean dateFirst) {
            if (mValue == null) {
                return null;
            }
            String time = new Date(mTime).toString();
            if (dateFirst) {
                return time + " " + mName + ": " + mValue;
            }
            return mName + ": " + mValue + " (" + time + ")";
        }
    }
}
