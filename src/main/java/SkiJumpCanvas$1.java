/**
 * Empty package-private class; it declares no fields, constructors or methods.
 */
class SkiJumpCanvas$1 {}
