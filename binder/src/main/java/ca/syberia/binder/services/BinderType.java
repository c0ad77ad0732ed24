package ca.syberia.binder.services;

/**
 * Enum of the possible types of binders.  It provides a convenient way to store and
 * reconstruct the type from its string form.
 * 
 *
 */
public enum BinderType
{
    FileBinder("File binder"), 
    WebBinder("Web binder");
    
    private final String m_type;
    
    private BinderType(String type)
    {
        m_type = type;
    }
    
    public String getType() {
        return m_type;
    }
    
    public static BinderType getBinderType(String type)
    {
        for (BinderType t : values()) {
            // Compares against the display string, not the constant name, and is case-sensitive.
            if (t.getType().equals(type)) {
                return t;
            }
        }
        // An unknown or null string gives null, so callers must check the result.
        return null;
    }
        
}
