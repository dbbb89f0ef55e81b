package wfcfragment;

/**
 * Wi-Fi calling screen of the VZW module.
 */
public class VzwWfcFragment extends WfcFragment {
}
