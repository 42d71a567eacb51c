/*
 * Serializable wrapper for a list of upload statistics, one UploadBean per entry. Loss values and
 * speed are held as strings. The loss getters fill in "-1" for missing values, and getSubSpeed
 * parses speed into an int. CalculateUtil.calcNetLevel reads getDelay and getLoss_r from these
 * beans.
 */
package com.pellalio.vcs.bean;

import java.io.Serializable;
import java.util.List;

public class UploadInfoBean implements Serializable {
    private List<UploadBean> uploadinfo;

    /**
     * Unlike the other list wrappers, this getter returns null when no list has been set.
     */
    public List<UploadBean> getUploadinfo() {
        return uploadinfo;
    }

    public void setUploadinfo(List<UploadBean> uploadinfo) {
        this.uploadinfo = uploadinfo;
    }

    public static class UploadBean {
        private String loss_r;
        private String loss_c;
        private String speed;
        private int delay;
        private String buffer;
        private int status;
        private int overflow;

        /**
         * Writes "-1" into the field when it is null or empty, so after that the field itself
         * holds "-1". calcNetLevel parses this string with Double.parseDouble.
         */
        public String getLoss_r() {
            if (loss_r == null || loss_r.isEmpty()) {
                loss_r = "-1";
            }
            return loss_r;
        }

        public void setLoss_r(String loss_r) {
            this.loss_r = loss_r;
        }

        /**
         * Applies the same defaulting as getLoss_r: null or empty becomes a stored "-1".
         */
        public String getLoss_c() {
            if (loss_c == null || loss_c.isEmpty()) {
                loss_c = "-1";
            }
            return loss_c;
        }

        public void setLoss_c(String loss_c) {
            this.loss_c = loss_c;
        }

        public String getSpeed() {
            return speed;
        }

        /**
         * Removes every "kps" and parses the rest as an int, so "512kps" gives 512. A null speed
         * gives 0. Text that still is not an integer, such as "1.5kps" or " 512", prints the stack
         * trace and also gives 0.
         */
        public int getSubSpeed() {
            int speedInt = 0;
            if (speed == null) return speedInt;
            try {
                speedInt = Integer.parseInt(speed.replace("kps", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return speedInt;
        }

        public void setSpeed(String speed) {
            this.speed = speed;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public String getBuffer() {
            return buffer;
        }

        public void setBuffer(String buffer) {
            this.buffer = buffer;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getOverflow() {
            return overflow;
        }

        public void setOverflow(int overflow) {
            this.overflow = overflow;
        }

        /**
         * The output leaves out loss_r and loss_c.
         */
        @Override
        public String toString() {
            return "UploadBean{" +
                    "speed='" + speed + '\'' +
                    ", delay=" + delay +
                    ", buffer='" + buffer + '\'' +
                    ", status=" + status +
                    ", overflow=" + overflow +
                    '}';
        }
    }
}
