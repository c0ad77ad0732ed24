// Stand-in for the maker's ca.syberia.field library, which no registry serves: an instrument id
// whose model has both a number and a name. A name not seen before gets a new number; a number
// without a name is named by its digits; a blank name is the unknown model.
package ca.syberia.field;

import ca.syberia.util.StringHelper;

import java.util.HashMap;
import java.util.Map;

public final class NmxInstrumentId extends InstrumentId {

    private static final Map<String, Integer> s_modelNumbers = new HashMap<>();
    private static final Map<Integer, String> s_modelNames = new HashMap<>();
    private static int s_nextModelNumber = 100000;

    private NmxInstrumentId(int model, int serial) {
        super(model, serial);
    }

    public static NmxInstrumentId get(int model, int serial) {
        return new NmxInstrumentId(model, serial);
    }

    public static NmxInstrumentId get(String modelName, int serial) {
        return new NmxInstrumentId(getModelNumber(modelName), serial);
    }

    private static synchronized int getModelNumber(String modelName) {
        if (StringHelper.isBlank(modelName)) {
            return UNKNOWN_MODEL;
        }
        Integer number = s_modelNumbers.get(modelName);
        if (number == null) {
            number = modelName.matches("-?[0-9]+") ? Integer.valueOf(modelName) : s_nextModelNumber++;
            s_modelNumbers.put(modelName, number);
            s_modelNames.put(number, modelName);
        }
        return number;
    }

    @Override
    public String getModelString() {
        return getModelName(getModel());
    }

    private static synchronized String getModelName(int model) {
        if (model == UNKNOWN_MODEL) {
            return "";
        }
        String name = s_modelNames.get(model);
        return name == null ? Integer.toString(model) : name;
    }

    @Override
    public boolean isSeed() {
        return false;
    }
}
