package com.fenvelin.displayables;

/**
 * Has no members, so it carries no state or behaviour.
 */
public class BBOXOverlay {
}
