/*
 * The constructor is private, so instance is the only EmptyExtras there is.
 */
package lifecycle.extras

/**
 * Creation extras without entries.
 */
public class EmptyExtras private constructor() : CreationExtras() {
    public companion object {
        public val instance: CreationExtras = EmptyExtras()
    }
}
