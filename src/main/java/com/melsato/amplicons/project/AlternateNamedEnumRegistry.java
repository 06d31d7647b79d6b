/*
 * Resolves a string to an enum constant through any of that constant's alternate names, caching
 * one name-to-constant map per enum class in a static registry. The first lookup for a class
 * builds its map from the getAlternateNames of every constant, and later lookups reuse it. A null
 * name throws NullPointerException, and a name no constant lists throws IllegalArgumentException.
 */
package com.melsato.amplicons.project;

import java.util.HashMap;
import java.util.Map;

/**
 * AlternateNamedEnumRegistry - static class to store mappings of alternate names to AlternateNamedEnum const
 * 
 */
public class AlternateNamedEnumRegistry
{
    private static Map<Class<AlternateNamedEnum>, Map<String, AlternateNamedEnum>> registry =
        new HashMap<Class<AlternateNamedEnum>, Map<String, AlternateNamedEnum>>();
    
    public static AlternateNamedEnum valueOf(Class<AlternateNamedEnum> enumClass, String name)
    {
        if(name == null)
            throw new NullPointerException("Name is null");
        Map<String, AlternateNamedEnum> enumMap = registry.get(enumClass);
        if(enumMap == null)
        {
            enumMap = new HashMap<String, AlternateNamedEnum>();
            // If two constants list the same alternate name, the one declared later overwrites the
            // earlier entry.
            for(AlternateNamedEnum enumConst : enumClass.getEnumConstants())
                for(String altName : enumConst.getAlternateNames())
                    enumMap.put(altName, enumConst);
            registry.put(enumClass, enumMap);
        }
        AlternateNamedEnum result = enumMap.get(name);
        if(result != null)
            return result;
        else
            throw new IllegalArgumentException("No " +
                AlternateNamedEnum.class.getCanonicalName() +
                " const with alternate name " + name);
    }
}
