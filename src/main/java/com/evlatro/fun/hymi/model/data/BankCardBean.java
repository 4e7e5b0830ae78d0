/*
 * Holds the result part of the user info reply, which BankCardPresenterImpl fills through
 * fastjson's toJavaObject from the whole reply: the real name, a membership flag and a free-form
 * dictionary of further values.
 */
package com.evlatro.fun.hymi.model.data;

import java.util.Map;

/**
 * 功能：用户信息
 **/
public class BankCardBean {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        private String trueName;
        private boolean isMember;
        private Map<String, Object> dictionary;

        public String getTrueName() {
            return trueName;
        }

        public void setTrueName(String trueName) {
            this.trueName = trueName;
        }

        /**
         * The bound property name comes from these accessor names, not from the field, so renaming
         * them changes which JSON key is read.
         */
        public boolean isIsMember() {
            return isMember;
        }

        public void setIsMember(boolean isMember) {
            this.isMember = isMember;
        }

        public Map<String, Object> getDictionary() {
            return dictionary;
        }

        public void setDictionary(Map<String, Object> dictionary) {
            this.dictionary = dictionary;
        }
    }
}
