package com.selnorix.dpokeke.modules.friendlist.models;

/**
 * A friend request sent to the signed-in user; read like a Friend, and listed with the new mark.
 */
public class Request extends Friend {
}
