/*
 * Two play scopes whose toString gives "global" or "local"; the abstract toString makes every
 * constant supply its text.
 */
package com.selnorix.dpokeke.modules.like_me.models;

/**
 * LikeMe play type
 */

public enum PlayType {

    PLAY_GLOBAL
    {
        @Override
        public String toString() {
            return "global";
        }
    },
    PLAY_LOCAL
    {
        @Override
        public  String toString() {
            return "local";
        }
    };

    @Override
    abstract public String toString();
}
