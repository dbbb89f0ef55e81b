package app.deviceservice;

/**
 * A lock type: instances carry no state.
 */
public final class EmptyTag {
}
