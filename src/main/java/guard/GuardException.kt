package guard

/**
 * Thrown by a guard that cannot take what it guards; the cause says why.
 */
class GuardException(cause : Throwable) : RuntimeException(cause)
