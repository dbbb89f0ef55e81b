package wfcfragment;

/**
 * Wi-Fi calling screen of the Canada module.
 */
public class CanadaWfcFragment extends WfcFragment {
}
