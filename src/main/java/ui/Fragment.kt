package ui

/**
 * A part of a screen whose state can fail; FragmentStateException carries it.
 */
class Fragment
