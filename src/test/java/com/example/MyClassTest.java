/*
 * Tests for MyClass. One test uses dexlib2 to write a dex file of annotated classes, zips it into
 * an apk under a temporary project folder, runs main with -i and checks the JSON of class names
 * grouped by size filter. Another starts a separate JVM with no arguments to check the usage
 * error. The last checks that getName reduces class#method entries to distinct class names.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.AnnotationVisibility;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.immutable.ImmutableAnnotation;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.writer.pool.DexPool;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MyClassTest {

    /**
     * JUnit gives each test a fresh root folder and deletes it afterwards, so the apk, dex and
     * JSON files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Annotations named by their short names: "Test" is org.junit.Test, the others are size filters.
    private static Set<Annotation> annotations(String... names){
        Set<Annotation> set = new HashSet<Annotation>();
        for(String name : names){
            String type = name.equals("Test") ? "Lorg/junit/Test;" : "Landroid/support/test/filters/" + name + ";";
            set.add(new ImmutableAnnotation(AnnotationVisibility.RUNTIME, type, null));
        }
        return set;
    }

    // A public class with public void methods; each method is given as its name then its annotations.
    private static ImmutableClassDef testClass(String name, Set<Annotation> classAnnotations, Object... methods){
        String type = "L" + name.replace('.', '/') + ";";
        List<ImmutableMethod> list = new ArrayList<ImmutableMethod>();
        // The loop steps by two because methods alternates a name and its annotation set. An odd
        // count makes methods[i + 1] throw ArrayIndexOutOfBoundsException.
        for(int i = 0; i < methods.length; i += 2){
            // Each method takes no parameters (null) and returns void ("V"), so only its name,
            // access flags and annotations matter to the code under test.
            list.add(new ImmutableMethod(type, (String) methods[i], null, "V", AccessFlags.PUBLIC.getValue(),
                    (Set<Annotation>) methods[i + 1], null, null));
        }
        return new ImmutableClassDef(type, AccessFlags.PUBLIC.getValue(), "Ljava/lang/Object;", null, null,
                classAnnotations, null, list);
    }

    @Test
    public void writesClassNamesBySizeTwoFoldersAboveTheApk() throws Exception {
        File dex = tmp.newFile("classes.dex");
        // Big qualifies through its class-level LargeTest and its @Test method. Mixed qualifies
        // only through its method annotations. Plain carries SmallTest but has no @Test method.
        DexPool.writeTo(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), Arrays.asList(
                testClass("a.Big", annotations("LargeTest"), "run", annotations("Test")),
                testClass("a.Mixed", annotations(),
                        "both", annotations("Test", "SmallTest", "MediumTest"),
                        "small", annotations("Test", "SmallTest")),
                testClass("a.Plain", annotations("SmallTest"), "helper", annotations()))));
        // The apk sits at proj/app/app.apk, and the JSON is expected at proj, two levels above the
        // apk file.
        File apk = new File(tmp.newFolder("proj", "app"), "app.apk");
        try(ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))){
            // The apk holds a single entry, named classes.dex, which contains the bytes just
            // written.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(Files.readAllBytes(dex.toPath()));
        }

        MyClass.main(new String[]{"-i", apk.getPath()});

        JSONObject json = (JSONObject) new JSONParser().parse(new FileReader(new File(tmp.getRoot(), "proj/ClassNames.json")));
        // Plain appears in no list, so a size filter counts only for a class with a @Test method.
        // Mixed appears under both MediumTest and SmallTest because the filters of each of its
        // methods count.
        assertEquals(Arrays.asList("a.Big", "a.Mixed"), json.get("ClassNames"));
        assertEquals(Arrays.asList("a.Big"), json.get("LargeTest"));
        assertEquals(Arrays.asList("a.Mixed"), json.get("MediumTest"));
        assertEquals(Arrays.asList("a.Mixed"), json.get("SmallTest"));
    }

    @Test
    public void missingInputPrintsUsageAndExitsOne() throws Exception {
        // A child JVM with this test's classpath runs main, so an exit there cannot end the test
        // runner. Stderr is merged into stdout so both can be read as one string.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.example.MyClass").redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());

        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("Missing required option: i"));
        assertTrue(output, output.contains("usage: utility-name"));
    }

    @Test
    public void getNameKeepsDistinctClassesInFirstSeenOrder(){
        // "a.B#x" gives a.B, while "a.B#z" and "a.C#w" repeat earlier classes and are dropped.
        // "a.D" has no # and stays whole, which leaves three names in first-seen order.
        assertEquals(Arrays.asList("a.B", "a.C", "a.D"),
                MyClass.getName(Arrays.asList("a.B#x", "a.C#y", "a.B#z", "a.D", "a.C#w")));
    }
}
