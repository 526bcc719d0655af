package com.feedback;

/**
 * Stand-in for the outside feedback SDK's reply-notification kinds.
 */
public enum NotificationType {
	AlertDialog
}
