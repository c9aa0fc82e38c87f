// Stand-in for the Tauri runtime's plugin annotations (the runtime is not rebuilt here): they only
// mark plugin classes, their commands and their argument classes.
package app.tauri.annotation

@Target(AnnotationTarget.CLASS)
annotation class TauriPlugin

@Target(AnnotationTarget.FUNCTION)
annotation class Command

@Target(AnnotationTarget.CLASS)
annotation class InvokeArg
