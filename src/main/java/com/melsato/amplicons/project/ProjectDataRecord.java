/*
 * Base class for project records that are saved to and loaded from tab-separated text by
 * reflection. When the class loads, the static initializer reads each class named in
 * persistClasses and builds lookup tables: record tag to class, class to tag, field tag to Field,
 * sorted column order and read-only tags. dumpContents sorts records so records with the same tag
 * sit together, writes a "Def" header line whenever the tag changes, then one line per record.
 * undumpContents reverses this: each header line sets which field each column fills, and each
 * record line is parsed into a record made through the AmpliconProject. Each instance holds its
 * project, id, flags and a validity whose changes are announced on the project's event hub.
 */
package com.melsato.amplicons.project;

import com.melsato.observer.EventHubAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ProjectDataRecord implements Comparable<ProjectDataRecord> {

    private static final Log LOG = LogFactory.getLog(ProjectDataRecord.class);

    /**
     * Reserved first column of header lines; the static initializer rejects any class whose
     * Persists value equals it, so header and record lines can't be confused.
     */
    private static final String defineHeadersTag = "Def";

    /**
     * Used with split limit -1 so trailing empty cells are kept and the column count stays fixed.
     */
    private static final Pattern tabPattern = Pattern.compile("\t");

    /**
     * Package prefix joined to the simple names in persistClasses to form the names passed to
     * Class.forName.
     */
    private static final String cPack = ProjectDataRecord.class.getPackage().getName() + ".";

    private static final String cPackResults = cPack + "results.";

    /**
     * Persists class value to record class; used when loading to turn a line's first column into a
     * class.
     */
    private static final HashMap<String, Class<ProjectDataRecord>> recordTagToClass ;

    /**
     * Reverse of recordTagToClass; gives the first column written for a record's runtime class.
     */
    private static final HashMap<Class<ProjectDataRecord>, String> classToRecordTag ;

    /**
     * Per class, column tag to reflected Field, including fields declared on superclasses below
     * ProjectDataRecord and read-only ones.
     */
    private static final HashMap<Class<ProjectDataRecord>,
        HashMap<String, Field>> classFieldTagToField ;

    /**
     * Per class, every field tag in ascending string order; this, not declaration order, fixes the
     * column order when dumping.
     */
    private static final HashMap<Class<ProjectDataRecord>, List<String>> classToFieldTagOrder ;

    /**
     * Per class, tags of PersistsReadOnly fields; they are in the field map but toExtRecord leaves
     * them out of both header and record lines.
     */
    private static final HashMap<Class<ProjectDataRecord>, Set<String>> classToReadOnlyFieldTags ;

    // Record classes whose Persists tags and persisted fields are registered
    // when this class is loaded.
    private static final String[] persistClasses = {
        cPack + "Amplicon",
        cPack + "AmpliconProjectDescription",
        cPack + "ReferenceSequence",
        cPack + "Variant",
        cPack + "ReadData",
        cPack + "ReadDataGroup",
        cPack + "ReadDataSampleAmpliconTuple",
        cPack + "Sample",
        cPack + "SampleAmpliconTuple",
        cPack + "CanonicalVariant",
        cPack + "SequenceBlueprint",
        cPackResults + "DetectedSampleVariantTuple",
        cPack + "MIDSequence",
        cPack + "MIDGroup",
        cPack + "MuxDesign",
        cPack + "MuxMID1Tuple",
        cPack + "MuxMID2Tuple",
        cPack + "MuxMapTuple",
        cPack + "Mux",
        cPack + "ReadDataMuxTuple",
        cPack + "ReadDataMuxAmpliconTuple"
        } ;

    /**
     * Owning project; used for active checks, id generation and the event hub.
     */
    private final AmpliconProject ampliconProject ;

    private String recordId ;

    /**
     * Starts true; the two-argument constructor always sets it, the one-argument constructor
     * leaves this default.
     */
    private boolean internalOnly = true ;

    private boolean markedDeleted = false ;

    private boolean markedUpdated = false ;

    /**
     * The one-argument constructor leaves this null; getValidity then reports Undetermined and
     * setValidity creates it on first use.
     */
    private Validity validity ;

    static {
        recordTagToClass = new HashMap<String, Class<ProjectDataRecord>>() ;
        classToRecordTag = new HashMap<Class<ProjectDataRecord>, String>() ;
        classFieldTagToField = new HashMap<Class<ProjectDataRecord>,
            HashMap<String, Field>>() ;
        classToFieldTagOrder = new HashMap<Class<ProjectDataRecord>,
            List<String>>() ;
        classToReadOnlyFieldTags = new HashMap<Class<ProjectDataRecord>,
            Set<String>>() ;

        try {

           for (String persistClass : persistClasses) {
               // The cast is unchecked and tests nothing at run time, so the assignability check
               // below is what rejects a non-record class.
               Class<ProjectDataRecord> c = (Class<ProjectDataRecord>)Class.forName(persistClass) ;
               Persists annot = c.getAnnotation(Persists.class) ;
               if (!ProjectDataRecord.class.isAssignableFrom(c)) {
                   throw new Exception("Not a ProjectDataRecordClass " + c) ;
               }
               // A missing or empty class tag is fatal, which also guarantees every registered tag
               // is non-empty.
               if ((annot == null) || (annot.value().equals(""))) {
                   throw new Exception("No Persists Value for " + c) ;
               }
               String classTag = annot.value() ;
               if (classTag.equals(defineHeadersTag)) {
                   throw new Exception("Collision between reserved tag " +
                       defineHeadersTag + " and Persist Value on " + c.getName()) ;
               }
               // Two classes sharing one tag would make loading ambiguous, so the second one found
               // stops class loading.
               if (recordTagToClass.get(classTag) != null) {
                   throw new Exception("Duplicate Persist Value " + classTag +
                       " on " + c.getName() + " and " + recordTagToClass.get(classTag).getName()) ;
               }
               // Need to generate the mappings between string and internal reference.
               recordTagToClass.put(classTag, c) ;
               classToRecordTag.put(c, classTag) ;

               // The map is registered before it is filled; the same object is then filled while
               // scanning the class hierarchy.
               HashMap<String, Field> fieldTagToField = new HashMap<String, Field>() ;
               classFieldTagToField.put(c, fieldTagToField) ;

               Set<String> readOnlyFieldTags = new HashSet<String>() ;

               Class<?> classScan = c ;

               // Walks from the concrete class up through its superclasses, stopping before
               // ProjectDataRecord, so inherited annotated fields are persisted but this class's
               // own fields are not.
               while (classScan != ProjectDataRecord.class) {
                   Field[] fs = classScan.getDeclaredFields() ;
                   for (Field f : fs) {

                       Persists fieldAnnot = f.getAnnotation(Persists.class) ;
                       PersistsReadOnly readOnlyAnnot = f.getAnnotation(PersistsReadOnly.class) ;
                       if ((fieldAnnot != null) || (readOnlyAnnot != null)) {
                           String value = (fieldAnnot != null) ?
                                fieldAnnot.value() :
                                readOnlyAnnot.value() ;
                           // An empty annotation value falls back to the Java field name, so a
                           // field named count with an empty Persists value gets the column tag
                           // count.
                           String label = value.equals("") ? f.getName() : value  ;
                           // Tags must be unique across the whole hierarchy; a subclass field
                           // reusing a superclass field's tag is fatal.
                           if (fieldTagToField.get(label) != null) {
                               throw new Exception("Duplicate Persist Field Tag " + label +
                               " on class " + c.getName() + " for fields " + f.getName() +
                               " and " + fieldTagToField.get(label).getName() +
                               " discovered on class " + classScan.getName()) ;
                            }

                            fieldTagToField.put(label, f) ;

                            // Read-only fields still go into the field map so they can be looked
                            // up, but are remembered here so they are not written out.
                            if (readOnlyAnnot != null) {
                                readOnlyFieldTags.add(label) ;
                            }
                        }
                    }
                    classScan = classScan.getSuperclass() ;
                }

                // Example: tags name, id and desc are stored as desc, id, name, and that is the
                // column order used for every dump of this class.
                ArrayList<String> fieldTags = new ArrayList<String>(fieldTagToField.keySet()) ;
                Collections.sort(fieldTags) ;
                classToFieldTagOrder.put(c, fieldTags) ;
                classToReadOnlyFieldTags.put(c, readOnlyFieldTags) ;
            }

        } catch (ClassNotFoundException e) {
            // Any registration failure ends the process with status 100, because records of the
            // affected class could neither be saved nor loaded.
            LOG.error("Fatal error loading project file ", e) ;
            System.exit(100) ;
        } catch (Exception e) {
            LOG.error("Fatal error loading project file ", e) ;
            System.exit(100) ;
        }
    }



    /**
     * Reads a whole stream. Header lines have the form Def, class tag, field tags; record lines
     * have the form record tag, id, encoded values, and each must follow a header of the same tag
     * with the same number of columns. overwriteActive and changeIdIfCollision decide what happens
     * when an id already belongs to an active record; a non-null loadOnly limits which made
     * records get their fields set and are added. Errors are logged and rethrown.
     */
    @SuppressWarnings("unchecked")
    public static void undumpContents(AmpliconProject ap, InputStream is,
        boolean overwriteActive, boolean changeIdIfCollision,
        Set<? extends ProjectDataRecord> loadOnly)
         throws Exception {

        BufferedReader in = new BufferedReader(new InputStreamReader(is)) ;
        String currRecordTag = null ;
        Field[] currFields = null ;
        Class<ProjectDataRecord> currClass = null ;
        // Used only to find whether the line's id already names a record, before anything is made.
        ProjectDataRecordIdManager idManager = ap.getIdManager() ;

        try {
            for (String currLine = in.readLine() ; currLine != null ;
                currLine = in.readLine()) {
                // With limit -1 a line ending in a tab still yields a final empty cell, so an
                // empty last value keeps the column count right.
                String[] tokens = tabPattern.split(currLine, -1) ;
                // A header line replaces the current class and column mapping; every record line
                // until the next header is read with it.
                if (tokens[0].equals(defineHeadersTag)) {
                    currRecordTag = tokens[1] ;
                    currClass = getClassFromRecordTag(currRecordTag) ;
                    if (currClass == null) {
                        throw new ProjectDataRecordLoadingException("Unrecognized class tag",
                            ProjectDataRecordLoadingException.Cause.CLASS_TAG, currRecordTag) ;
                    }
                    // The first two cells are the Def marker and the class tag, so the rest are
                    // field columns; a header with only two cells maps zero columns.
                    int numColumns = tokens.length - 2 ;
                    currFields = new Field[numColumns] ;
                    HashMap<String, Field> currFieldMap = getFieldTagMap(currClass) ;
                    for (int i = 2 ; i < tokens.length ; ++i) {
                        // Column i of later record lines, counting from cell 2, is written into
                        // this field.
                        currFields[i - 2] = currFieldMap.get(tokens[i]) ;
                    }

                } else {
                    // A record line before any header line has no column mapping and is rejected.
                    if (currFields == null) {
                        throw new ProjectDataRecordLoadingException("Can't undump stream out of sync expected " +
                        defineHeadersTag + " saw " + tokens[0]) ;
                    }
                    // Example: a header with tags a and b gives two fields, so a record line must
                    // have exactly four cells (tag, id, two values).
                    if (currFields.length != tokens.length - 2) {
                        throw new ProjectDataRecordLoadingException( "Can't undump stream out of sync on " +
                        currRecordTag + " expected " + currFields.length + " fields, saw " +
                        (tokens.length - 2)) ;
                    }
                    String thisRecordTag = tokens[0] ;
                    String thisIdTag = tokens[1] ;
                    // Records must carry the tag of the most recent header; mixing tags without a
                    // new header line is rejected.
                    if (!currRecordTag.equals(thisRecordTag)) {
                        throw new ProjectDataRecordLoadingException("Can't undump stream out of sync " +
                        "expected " + currRecordTag + " saw " + thisRecordTag) ;
                    }
                    // Null here means the project chooses the id; otherwise the id from the line
                    // is reused.
                    String makeRecordTag = thisIdTag ;
                    ProjectDataRecord oldRecord = idManager.getRecord(makeRecordTag) ;
                    // Only an id held by an active record is a collision. With changeIdIfCollision
                    // the record is loaded under a new id; without it, the line is skipped unless
                    // overwriteActive is set, in which case the same id is reused.
                    if ((oldRecord != null) && oldRecord.isActiveRecord()) {
                        if (changeIdIfCollision) {
                            makeRecordTag = null ;
                        } else {
                            if (!overwriteActive) {
                                continue ;
                            }
                        }
                    }

                    // makeProjectDataRecord is given the class from the header and the chosen id;
                    // the returned record is what loadOnly is tested against and what the fields
                    // are written into.
                    ProjectDataRecord pdr =  ap.makeProjectDataRecord(currClass,
                        makeRecordTag) ;
                    // With a loadOnly set, a made record not contained in it gets no field values
                    // and is not added.
                    if ((loadOnly == null) || (loadOnly.contains(pdr))) {
                        for (int i = 0 ; i < currFields.length ; ++i) {
                            Field thisField = currFields[i] ;
                            Class thisFieldType = thisField.getType() ;
                            // Private fields are opened for reflection and the previous
                            // accessibility is restored in the finally block.
                            boolean oldProtect = thisField.isAccessible() ;
                            try {
                                if (!oldProtect) {
                                    thisField.setAccessible(true) ;
                                }
                                // Cells are unescaped first, so a cell of just "-" reaches the
                                // parsers as null.
                                String thisValue = nullAndSpaceDecode(tokens[i + 2]) ;
                                if (thisFieldType.isPrimitive()) {
                                    if (thisFieldType == Integer.TYPE) {
                                        // A "-" cell is null here, and Integer.parseInt rejects
                                        // null with NumberFormatException, which aborts the load.
                                        thisField.set(pdr, Integer.parseInt(thisValue)) ;
                                    } else if (thisFieldType == Boolean.TYPE) {
                                        // Boolean.parseBoolean gives true only for "true" in any
                                        // case; every other cell, null included, gives false.
                                        thisField.set(pdr, Boolean.parseBoolean(thisValue)) ;
                                    } else {
                                        // Only int and boolean primitives are supported.
                                        throw new ProjectDataRecordLoadingException("Encountered " +
                                            " primitive type " + thisFieldType + " but didn't parse") ;
                                    }
                                } else if (thisFieldType == String.class) {
                                    thisField.set(pdr, thisValue) ;
                                } else if (AlternateNamedEnum.class.isAssignableFrom(thisFieldType)) {
                                    // Alternate-named enums are tested before plain enums because
                                    // the registry maps the alternate name that toExtRecord
                                    // writes.
                                    thisField.set(pdr, thisValue == null ? null :
                                    AlternateNamedEnumRegistry.valueOf(
                                        (Class<AlternateNamedEnum>)
                                        thisFieldType, thisValue)) ;
                                } else if (Enum.class.isAssignableFrom(thisFieldType)) {
                                    thisField.set(pdr, thisValue == null ? null :
                                    Enum.valueOf((Class<? extends Enum>) thisFieldType,
                                    thisValue)) ;
                                } else if (ProjectDataRecord.class.isAssignableFrom(
                                    thisFieldType)) {
                                    // A reference cell holds the referenced record's id; it is
                                    // resolved by asking the project for a record of the field's
                                    // declared type with that id.
                                    ProjectDataRecord pdrRef = (thisValue == null ? null :
                                        ap.makeProjectDataRecord((Class<? extends ProjectDataRecord>)
                                        thisFieldType, thisValue)) ;
                                    thisField.set(pdr, pdrRef) ;
                                } else {
                                    throw new ProjectDataRecordLoadingException("Encountered unprocessable field " +
                                        thisField + " of type " + thisFieldType) ;
                                }
                            } finally {
                                if (!oldProtect) {
                                    thisField.setAccessible(oldProtect) ;
                                }
                            }
                        }

                        // A record that is already active in the project is not added a second
                        // time; its fields were still overwritten above.
                        if (!pdr.isActiveRecord()) {
                            ap.add(pdr);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs only the exception's string form, then rethrows it unchanged to the caller.
            LOG.error("Error deserializing a Project Data Record input stream " + e) ;
            throw e ;
        }
    }

    // Loads the given tab separated header and record lines into the project.
    // Any error exits the process.
    @SuppressWarnings("unchecked")
    public static void undumpContents(AmpliconProject ap,
        String ... lines) {

        String currRecordTag = null ;
        Field[] currFields = null ;
        Class<ProjectDataRecord> currClass = null ;

        try {
            for (String currLine : lines) {
                // Same line format and column checks as the stream version, but with no id
                // collision handling or loadOnly filter: every record line is made under its own
                // id and added.
                String[] tokens = tabPattern.split(currLine, -1) ;
                if (tokens[0].equals(defineHeadersTag)) {
                    currRecordTag = tokens[1] ;
                    currClass = getClassFromRecordTag(currRecordTag) ;
                    int numColumns = tokens.length - 2 ;
                    currFields = new Field[numColumns] ;
                    HashMap<String, Field> currFieldMap = getFieldTagMap(currClass) ;
                    for (int i = 2 ; i < tokens.length ; ++i) {
                        currFields[i - 2] = currFieldMap.get(tokens[i]) ;
                    }

                } else {
                    if (currFields == null) {
                        throw new Exception("Can't undump stream out of sync expected " +
                        defineHeadersTag + " saw " + tokens[0]) ;
                    }
                    if (currFields.length != tokens.length - 2) {
                        throw new Exception( "Can't undump stream out of sync on " +
                        currRecordTag + " expected " + currFields.length + " fields, saw " +
                        (tokens.length - 2)) ;
                    }
                    String thisRecordTag = tokens[0] ;
                    String thisIdTag = tokens[1] ;
                    if (!currRecordTag.equals(thisRecordTag)) {
                        throw new Exception("Can't undump stream out of sync " +
                        "expected " + currRecordTag + " saw " + thisRecordTag) ;
                    }
                    // The id from the line is always passed through, even if a record with that id
                    // is already active.
                    ProjectDataRecord pdr =  ap.makeProjectDataRecord(currClass,
                        thisIdTag) ;
                    for (int i = 0 ; i < currFields.length ; ++i) {
                        Field thisField = currFields[i] ;
                        Class thisFieldType = thisField.getType() ;
                        boolean oldProtect = thisField.isAccessible() ;
                        try {
                            if (!oldProtect) {
                                thisField.setAccessible(true) ;
                            }
                            String thisValue = nullAndSpaceDecode(tokens[i + 2]) ;
                            if (thisFieldType.isPrimitive()) {
                                if (thisFieldType == Integer.TYPE) {
                                    thisField.set(pdr, Integer.parseInt(thisValue)) ;
                                } else if (thisFieldType == Boolean.TYPE) {
                                    thisField.set(pdr, Boolean.parseBoolean(thisValue)) ;
                                } else {
                                    // Only int and boolean primitives are supported.
                                    throw new Exception("Encountered " +
                                        " primitive type " + thisFieldType + " but didn't parse") ;
                                }
                            } else if (thisFieldType == String.class) {
                                thisField.set(pdr, thisValue) ;
                            } else if (AlternateNamedEnum.class.isAssignableFrom(thisFieldType)) {
                                // As in the stream version, a null ("-") value sets the field
                                // to null.
                                thisField.set(pdr, thisValue == null ? null :
                                    AlternateNamedEnumRegistry.valueOf(
                                    (Class<AlternateNamedEnum>) thisFieldType, thisValue)) ;
                            } else if (Enum.class.isAssignableFrom(thisFieldType)) {
                                thisField.set(pdr, thisValue == null ? null :
                                    Enum.valueOf(
                                    (Class<? extends Enum>) thisFieldType,
                                    thisValue)) ;
                            } else if (ProjectDataRecord.class.isAssignableFrom(
                                thisFieldType)) {
                                ProjectDataRecord pdrRef = (thisValue == null ? null :
                                    ap.makeProjectDataRecord((Class<? extends ProjectDataRecord>)
                                    thisFieldType, thisValue)) ;
                                thisField.set(pdr, pdrRef) ;
                            } else {
                                throw new Exception("Encountered unprocessable field " +
                                    thisField + " of type " + thisFieldType) ;
                            }
                        } catch (Exception e) {
                            // A failing cell ends the process at once, so a partly filled record
                            // is never added.
                            e.printStackTrace() ;
                            System.exit(100);
                        } finally {
                            if (!oldProtect) {
                                thisField.setAccessible(oldProtect) ;
                            }
                        }
                    }
                    ap.add(pdr);
                }
            }
        } catch (Exception e) {
            // Header and sync errors also end the process with status 100 instead of being thrown.
            e.printStackTrace() ;
            System.exit(100) ;
        }
    }

    /**
     * Reverses nullAndSpaceEncode: "-" alone means null, one leading dash is removed, and
     * backslash escapes for backslash, newline, carriage return and tab are turned back into the
     * characters.
     */
    private static String nullAndSpaceDecode(String encodedString) {
        // An empty cell stays an empty string, never null.
        if (encodedString.length() == 0) {
            return encodedString ;
        } else {
            if (encodedString.equals("-")) {
                return null ;
            }
            // Allow for a start character of dash.
            StringBuilder decSB = new StringBuilder(encodedString.length()) ;
            // The encoder doubles a leading dash, so exactly one is dropped here: "--x" decodes to
            // "-x" and "--" decodes to "-".
            int offset = (encodedString.charAt(0) == '-') ? 1 : 0 ;
            boolean sawBackslash = false ;
            for (char c : encodedString.substring(offset).toCharArray()) {
                // A backslash only sets a pending flag; the next character decides what is
                // appended, and a lone backslash at the end of the cell adds nothing.
                if (c == '\\') {
                    if (sawBackslash) {
                        decSB.append('\\') ;
                        sawBackslash = false ;
                    } else {
                        sawBackslash = true ;
                    }
                } else {
                    // Example: the three characters a, backslash, t decode to a followed by a tab;
                    // a backslash followed by any other letter drops both characters.
                    if (sawBackslash) {
                        // Unknown escape sequences are dropped.
                        if (c == 'n') {
                            decSB.append('\n') ;
                        } else if (c == 'r') {
                            decSB.append('\r') ;
                        } else if (c == 't') {
                            decSB.append('\t') ;
                        }
                        sawBackslash = false ;
                    } else {
                        decSB.append(c) ;
                    }
                }
            }
            // Equal lengths mean nothing was removed or unescaped, so the original String is
            // returned and no new one is made.
            return (decSB.length() == encodedString.length()) ?
                encodedString : decSB.toString();
        }
    }

    /**
     * Makes a value fit in one tab-separated cell: null becomes "-", and backslash, newline,
     * carriage return and tab become two-character escapes, so the cell holds no tab or line
     * break.
     */
    private static String nullAndSpaceEncode(String originalString) {
        if (originalString == null) {
            // A one-character "-" can never come from a real string, because a string starting
            // with a dash gets an extra dash below.
            return "-" ;
        } else {
            StringBuilder encSB = new StringBuilder(originalString.length()) ;
            // Example: "-" encodes to "--" and "-5" to "--5", keeping them apart from the null
            // marker.
            if ((originalString.length() > 0) && (originalString.charAt(0) == '-')) {
                encSB.append('-') ; // escape initial dash, if nec.
            }
            // Backslash is escaped too, so a literal backslash followed by n is not read back as a
            // newline.
            for (char c : originalString.toCharArray()) {
                if (c == '\\') {
                    encSB.append("\\\\") ;
                } else if (c == '\n') {
                    encSB.append("\\n") ;
                } else if (c == '\r') {
                    encSB.append("\\r") ;
                } else if (c == '\t') {
                    encSB.append("\\t") ;
                } else {
                    encSB.append(c) ;
                }
            }
            // The output grows only when something was escaped, so equal lengths mean the input
            // can be returned unchanged.
            return (encSB.length() == originalString.length()) ?
                originalString : encSB.toString() ;
        }
    }

    /**
     * Active status is held by the project, not by the record itself.
     */
    public final boolean isActiveRecord() {
        return getAmpliconProject().isActive(this) ;
    }
    
    /**
     * Returns the same lines the stream version writes, or null if any record fails to serialize.
     */
    public static List<String> dumpContents(Collection<ProjectDataRecord> records) {
        ArrayList<ProjectDataRecord> vals = new ArrayList<ProjectDataRecord>(records) ;
        Collections.sort(vals) ;
        // Starting from the empty string makes the first record always emit a header, since
        // registered tags are never empty.
        String prevTag = "" ;
        List<String> lines = new ArrayList<String> () ;
        boolean error = false ;
        try {
            for (ProjectDataRecord rec : vals) {
                String recTag = rec.getRecordTag() ;
                // After sorting, records with the same tag are together, so each tag gets one
                // header followed by all its records.
                if (!recTag.equals(prevTag)) {
                    String line = rec.dumpRecord(true) ;
                    lines.add(line) ;
                    prevTag = recTag ;
                }
                String line = rec.dumpRecord(false) ;
                lines.add(line) ;
            }
        } catch (Exception e) {
            LOG.error("Error in dumpContents to Vector<String>") ;
            error = true ;
        }
        return error ? null : lines ;
    }
    
    /**
     * Writes records in the same format as the list version. Returns false if serialization threw
     * or the PrintWriter saw an error; the PrintWriter is only flushed, never closed, so the
     * stream stays open for the caller.
     */
    public static boolean dumpContents(Collection<ProjectDataRecord> records,
        OutputStream os) {
            
        try { 
            // Pending bytes already in the stream are flushed first; a failure here is ignored and
            // does not change the result.
            os.flush() ;
        } catch (IOException e) {}

        PrintWriter pw = new PrintWriter(os) ;
        ArrayList<ProjectDataRecord> vals = new ArrayList<ProjectDataRecord>(records) ;
        Collections.sort(vals) ;
        String prevTag = "" ;
        boolean error = false ;
        try {
            for (ProjectDataRecord rec : vals) {
                String recTag = rec.getRecordTag() ;
                if (!recTag.equals(prevTag)) {
                    String line = rec.dumpRecord(true) ;
                    pw.println(line) ;
                    prevTag = recTag ;
                }
                String line = rec.dumpRecord(false) ;
                pw.println(line) ;
            }
        } catch (Exception e) {
            error = true ;
            LOG.error("Exception in dumpContents", e) ;
        }
        pw.flush() ;
        // PrintWriter does not throw on write errors, so checkError is the only way output
        // failures reach the result.
        return !error && (!pw.checkError()) ;
    }
    
    // Returns null unless overridden by a subclass.
    protected ProjectDataRecord duplicate() {
        return null ;
    }
    
    // Hook for side effects of adding a record to the project; does nothing by default.
    protected void doAddEffect() {
    }
    
    // Hook for side effects of removing a record from the project; does nothing by default.
    protected void doRemoveEffect() {
    }
    
    /**
     * Every record class must be listed in persistClasses and carry a
     * Persists annotation, which maps java classes and fields to the
     * output and file format.
     *
     * Field columns are ordered by their sorted field tags, not by the
     * java declaration order in the class.
     */
    private String getRecordTag() {
        // Looks up the tag by exact runtime class; a class not listed in persistClasses gives
        // null.
        return getRecordTagFromClass(getClass()) ;
    }

    private static String getRecordTagFromClass(Class<? extends ProjectDataRecord> c) {
        return classToRecordTag.get(c) ;
    }

    private static Class<ProjectDataRecord> getClassFromRecordTag(String tag) {

        return recordTagToClass.get(tag) ;
    }

    private HashMap<String, Field> getFieldTagMap() {
        return getFieldTagMap(getClass()) ;
    }

    private static HashMap<String, Field> getFieldTagMap(Class<?> c) {
        return classFieldTagToField.get(c) ;
    }

    /**
     * Resolves a tag from a file to its class, then to that class's column map.
     */
    public static HashMap<String, Field> getFieldTagMap(String classTag) {
        return getFieldTagMap(getClassFromRecordTag(classTag)) ;
    }

    /**
     * Looks up by this record's runtime class.
     */
    public final Field getFieldFromTags(String fieldTag) {
        return getFieldFromTags(getClass(), fieldTag) ;
    }

    private static Field getFieldFromTags(Class<? extends ProjectDataRecord> c, String tag) {
        return getFieldTagMap(c).get(tag) ;
    }

    /**
     * Uses only the arguments; the record it is called on plays no part.
     */
    public final Field getFieldFromTags(String classTag, String fieldTag) {
        return getFieldFromTags(getClassFromRecordTag(classTag), fieldTag) ;
    }

    // Field tags in sorted order.
    private List<String> getFieldTagOrder() {
        return getFieldTagOrder(getClass()) ;
    }
    
    // Message asking the user to confirm removal of this record from the project.
    public String getRemovalConfirmation() {
        LOG.error("Need to implement a confirmation method for removing objects of class " +
            getClass()) ;
        return "todo - confirmation message: " + getClass() ;
    }

    private static List<String> getFieldTagOrder(Class<? extends ProjectDataRecord> c) {
        return classToFieldTagOrder.get(c) ;
    }

    /**
     * Like getFieldFromTags with a class tag, this ignores the record it is called on.
     */
    public final List<String> getFieldTagOrder(String classTag) {
        return getFieldTagOrder(getClassFromRecordTag(classTag)) ;
    }

    private static Set<String> getReadOnlyFieldTags(Class<? extends ProjectDataRecord> c) {
        return classToReadOnlyFieldTags.get(c) ;
    }

    public final Set<String> getReadOnlyFieldTags() {
        return getReadOnlyFieldTags(getClass()) ;
    }

    // Project descriptions sort before all other records.
    public final int compareTo(ProjectDataRecord other) {
        // Ordering used before dumping: description records come first, then records by the string
        // order of their record tags.
        Class<? extends ProjectDataRecord> thisClass = getClass() ;
        Class<? extends ProjectDataRecord> otherClass = other.getClass() ;
        // Example: a description compared with any other record gives -1 and the reverse gives 1,
        // so the description header and lines head every dump.
        if (thisClass == AmpliconProjectDescription.class) {
            if (otherClass == AmpliconProjectDescription.class) {
                return getRecordTag().compareTo(other.getRecordTag()) ;
            } else {
                return -1 ;
            }
        } else if (otherClass == AmpliconProjectDescription.class) {
            return 1 ;
        } else {
            return getRecordTag().compareTo(other.getRecordTag()) ;
        }
    }

    // Tab separated field values of this record.
    private String toExtRecord() throws Exception {
        return toExtRecord(false) ;
    }

    /**
     * Builds the part of a line after the first two cells: with header true the field tags,
     * otherwise the encoded values, each preceded by a tab, in the sorted tag order and without
     * read-only fields.
     */
    private String toExtRecord(boolean header) throws Exception {
        List<String> fieldTagOrder = getFieldTagOrder() ;
        Set<String> readOnlyFieldTags = getReadOnlyFieldTags() ;
        HashMap<String, Field> fieldMap = getFieldTagMap() ;
        StringBuilder sb = new StringBuilder() ;
        for (String fTag : fieldTagOrder) {
            // Skipping read-only tags in both header and values keeps the column count of header
            // and record lines equal.
            if (readOnlyFieldTags.contains(fTag)) {
                continue ;
            }
            if (header) {
                sb.append("\t").append(fTag) ;
            } else {
                Field f = fieldMap.get(fTag) ;
                boolean oldAccessible = f.isAccessible() ;
                try {
                    if (!oldAccessible) {
                        f.setAccessible(true) ;
                    }
                    Object fValue = f.get(this) ;
                    // References are written as the referenced record's id, alternate-named enums
                    // as their first alternate name, other enums by name(), and anything else by
                    // toString; undumpContents parses each form back.
                    String sValue = (fValue == null) ? null :
                        (fValue instanceof ProjectDataRecord) ? ((ProjectDataRecord)fValue).getRecordId() :
                            (fValue instanceof AlternateNamedEnum) ?
                                ((AlternateNamedEnum)fValue).getAlternateNames()[0] :
                                (fValue instanceof Enum) ? ((Enum)fValue).name() :
                                    fValue.toString() ;
                    // Null becomes "-" and tabs or newlines are escaped, so the value can't split
                    // the line or add columns.
                    sb.append("\t").append(nullAndSpaceEncode(sValue)) ;
                } catch (Exception e) {
                    String problem = "Fatal Exception while serializing Project Data Record" ;
                    LOG.error(problem, e) ;
                    // The failure is logged and wrapped; the dumpContents methods catch it and
                    // report failure.
                    throw new Exception("Fatal Exception while serializing Project Data Record",
                        e) ;
                } finally {
                    if (!oldAccessible) {
                        f.setAccessible(oldAccessible) ;
                    }
                }
            }
        }
        return sb.toString() ;
    }

    // Whether records of this class get system generated ids when
    // constructed without one. Default is false.
    public boolean isSysgenRecord() {
        return false ;
    }

    // Prefix for system generated ids of this record class.
    public String getSysgenRecordIdPrefix() {
        return "S" ;
    }

    /**
     * Registers the record's id with the project and decides whether the id is internal or
     * external; validity starts as a new Validity.
     */
    public ProjectDataRecord(AmpliconProject projectSetup, String recordId) {
        validity = new Validity() ;
        ampliconProject = projectSetup ;
        // With no id given, sysgen classes get a project-generated id using their prefix and count
        // as external, while all others get an internal id and stay internal-only.
        if (recordId == null) {
            if (isSysgenRecord()) {
                setInternalOnly(false) ;
                setRecordId(projectSetup.newSysgenRecordId(getSysgenRecordIdPrefix())) ;
            } else {
                setInternalOnly(true) ;
                setRecordId(projectSetup.newInternalRecordId()) ;
            }
        } else {
            // A given id is external and is handed to the project through addRecordId before it is
            // stored.
            setInternalOnly(false) ;
            projectSetup.addRecordId(recordId) ;
            setRecordId(recordId) ;
        }
    }

    /**
     * Sets only the project: the record id stays null, validity stays null and internalOnly keeps
     * its default of true.
     */
    public ProjectDataRecord(AmpliconProject projectSetup) {
        ampliconProject = projectSetup ;
    }

    public final String dumpRecord() throws Exception {
        return dumpRecord(false) ;
    }

    // Header line when header is true, otherwise the record line.
    public final String dumpRecord(boolean header) throws Exception {
        // An inactive record is logged but still written.
        if (!isActiveRecord()) {
            LOG.error("Reference to inactive record " + getRecordTag() + " " + getRecordId()) ;
        }
        // Header form: Def, tab, record tag, then tab and tag per column. Record form: record tag,
        // tab, id, then tab and encoded value per column.
        return header ?
            (defineHeadersTag + "\t" + getRecordTag() + toExtRecord(header)) :
            (getRecordTag() + "\t" + getRecordId() + toExtRecord()) ;
    }

    public final AmpliconProject getAmpliconProject() {
        return ampliconProject ;
    }
    
    public final String getRecordId() {
        return recordId ;
    }

    protected final void setRecordId(String recordId) {
        this.recordId = recordId ;
    }


    // Marks internal vs external ids.
    public final boolean isInternalOnly() {
        return internalOnly ;
    }

    public final void setInternalOnly(boolean internalOnly) {
        this.internalOnly = internalOnly ;
    }

    // Marks this record for deletion.
    public final boolean isMarkedDeleted() {
        return markedDeleted ;
    }

    public final void setMarkedDeleted(boolean markedDeleted) {
        this.markedDeleted = markedDeleted ;
    }

    // Marks this record as having changes.
    public final boolean isMarkedUpdated() {
        return markedUpdated ;
    }

    public final void setMarkedUpdated(boolean markedUpdated) {
        this.markedUpdated = markedUpdated ;
    }

    /**
     * Reports Undetermined while validity has never been created.
     */
    public Validity.State getValidity() {
        if (validity == null) {
            return Validity.State.Undetermined ;
        }
        return validity.getValid() ;
    }

    public final String[] getValidityReasons() {
        return validity.getReasons() ;
    }

    /**
     * Replaces the reasons and fires a reason change whose old value is always null.
     */
    public final void setValidityReasons(String[] reasons) {
        validity.setReasons(reasons) ;
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub() ;
        eventHub.fireChange(eventHub.createChange(this,
            ProjectProperty.ProjectDataRecordValidityReason,
            null, reasons)) ;
    }

    public final void addValidityReason(String reason) {
        // Builds a new array one longer than the old one; example: reasons a and b plus c give a,
        // b, c, and with no reasons yet the result holds just c.
        String[] oldReasons = validity.getReasons() ;
        String[] newReasons ;
        if (oldReasons != null) {
            int oldLength = oldReasons.length ;
            newReasons = new String[oldLength + 1] ;
            System.arraycopy(oldReasons, 0, newReasons, 0, oldLength) ;
            newReasons[oldReasons.length] = reason ;
        } else {
            newReasons = new String[1] ;
            newReasons[0] = reason ;
        }
        setValidityReasons(newReasons) ;
    }

    /**
     * Creates validity if it is absent, with Undetermined as the old state, then fires a state
     * change carrying the old and new state.
     */
    public void setValidity(Validity.State state) {
        Validity.State oldState ;
        if (validity == null) {
            validity = new Validity() ;
            oldState = Validity.State.Undetermined ;
        } else {
            oldState = validity.getValid() ;
        }
        validity.setValid(state);
        EventHubAdapter<AmpliconProject> eventHub = getAmpliconProject().getEventHub() ;
        eventHub.fireChange(eventHub.createChange(this,
            ProjectProperty.ProjectDataRecordValidityState,
            oldState, state)) ;
    }

    /**
     * Only primary records can be checked; any other record throws IllegalArgumentException. With
     * no project, the name check counts as passed and the record becomes Valid.
     */
    public final void updateValidity() {
        if (this instanceof PrimaryProjectDataRecord) {
            boolean allOK = true ;
            PrimaryProjectDataRecord pPdr = (PrimaryProjectDataRecord) this ;
            AmpliconProject ap = getAmpliconProject() ;
            if (ap != null) {
                allOK = ap.updateNameValidity(pPdr) ;
            }
            if (allOK) {
                setValidity(Validity.State.Valid) ;
            } else {
                setValidity(Validity.State.Invalid) ;
            }
        } else {
            throw new IllegalArgumentException() ;
        }
    }

    /**
     * Same restriction as updateValidity; with no project the name counts as unique.
     */
    public final boolean hasUniqueName() {
        if (this instanceof PrimaryProjectDataRecord) {
            PrimaryProjectDataRecord pPdr = (PrimaryProjectDataRecord) this ;
            AmpliconProject ap = getAmpliconProject() ;
            boolean isUnique = true ;
            if (ap != null) {
                isUnique = ap.isNameUniqueForClass(pPdr) ;
            }
            return isUnique ;
        } else {
            throw new IllegalArgumentException() ;
        }
    }
}
