package com.galnotro.appengine;

/**
 * Only a parameter type of the MainUI$1 and MainUI$2 constructors; null is passed.
 */
final class MainUI$3 {
}
