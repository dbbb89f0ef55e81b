package wfcfragment;

/**
 * Wi-Fi calling screen of the ATT module.
 */
public class AttWfcFragment extends WfcFragment {
}
