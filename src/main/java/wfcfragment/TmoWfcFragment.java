package wfcfragment;

/**
 * Wi-Fi calling screen of the TMO module.
 */
public class TmoWfcFragment extends WfcFragment {
}
