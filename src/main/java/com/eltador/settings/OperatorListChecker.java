/*
 * Reports whether an operator string is in the list that MmaxOperatorList.OPERATOR_MAP keeps for
 * the given OPID, matching through List.contains.
 */
package com.eltador.settings;

import java.util.List;
import java.util.Map;

public final class OperatorListChecker {
    private static final Map operatorMap = MmaxOperatorList.OPERATOR_MAP;

    public static boolean isInOperatorList(String operator, MmaxOperatorList.OPID opid) {
        List list = (List) operatorMap.get(opid);
        if (!list.contains(operator)) {
            return false;
        }
        return true;
    }
}
