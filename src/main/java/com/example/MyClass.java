/*
 * Reads the test methods of an Android apk named by -i/--input, groups their class names by size
 * annotation and writes them out as JSON. main parses the option and asks DexParser for the test
 * methods. It fills one name list per category and reduces each list to distinct class names with
 * getName. The results go under the keys ClassNames, LargeTest, MediumTest and SmallTest in a file
 * placed relative to the apk's absolute path.
 */
package com.example;

import com.linkedin.dex.parser.DexParser;
import com.linkedin.dex.parser.TestMethod;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MyClass {

    // Returns the distinct class names (the part before '#') of the given test names, in first-seen order.
    public static List<String> getName(List<String> names){
        List<String> classNames = new ArrayList<String>();

        for (int i = 0; i < names.size(); i++) {
            // check counts the known class names that differ from this one, and the name is new
            // only when every entry differs; for example, ["A#x","B#y","A#z"] gives ["A","B"].
            int check = 0;
            String names_ = names.get(i);
            // A name without '#' yields a one-element array, so the whole name is used as the
            // class name.
            String[] split_name = names_.split("#");

            if(classNames.size() == 0){
                classNames.add(split_name[0]);
            }else{
                for(int j = 0;j<classNames.size();j++){
                    if(!split_name[0].equals(classNames.get(j))){
                        check++;
                    }
                }
                if(check == classNames.size()){
                    classNames.add(split_name[0]);
                }
            }

        }
        return classNames;
    }
    public static void main(String[] args) {


        Options options = new Options();

        Option input = new Option("i", "input", true, "input apk file path");
        // Without -i, parse throws a ParseException, which the catch below turns into a usage
        // message.
        input.setRequired(true);
        options.addOption(input);


        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("utility-name", options);
            System.exit(1);
            // The return keeps cmd definitely assigned for the code after the catch.
            return;
        }


        String inputFilePath = cmd.getOptionValue("input");

        List<TestMethod> testMethods = DexParser.findTestMethods(inputFilePath);
        List<String> all_names = new ArrayList<String>();
        List<String> large_names = new ArrayList<String>();
        List<String> medium_names = new ArrayList<String>();
        List<String> small_names = new ArrayList<String>();




        for (int i = 0; i < testMethods.size(); i++) {
            List<String> annotations = new ArrayList<String>();
            for(int k = 0; k < testMethods.get(i).getAnnotations().size(); k++){
                annotations.add(testMethods.get(i).getAnnotations().get(k).getName());
            }
            // The test name is added once per annotation, so a method with no annotations reaches
            // no list, and repeated additions are collapsed later by getName.
            for(int j = 0; j< annotations.size(); j++){
                all_names.add(testMethods.get(i).getTestName());

                // The checks run Large, then Medium, then Small, so a method carrying several size
                // annotations lands only in the first matching list.
                if(annotations.contains("android.support.test.filters.LargeTest")){
                    large_names.add(testMethods.get(i).getTestName());
                }else if(annotations.contains("android.support.test.filters.MediumTest")){
                    medium_names.add(testMethods.get(i).getTestName());
                }else if(annotations.contains("android.support.test.filters.SmallTest")){
                    small_names.add(testMethods.get(i).getTestName());
                }
            }
        }

        List<String> all_ClassName = getName(all_names);
        List<String> large_ClassName = getName(large_names);
        List<String> medium_ClassName = getName(medium_names);
        List<String> small_ClassName = getName(small_names);



        JSONObject jsonData = new JSONObject();

        JSONArray all = new JSONArray();
        for (int i = 0; i < all_ClassName.size(); i++) {
            all.add(all_ClassName.get(i));
        }
        jsonData.put("ClassNames", all);

        JSONArray large = new JSONArray();
        for (int i = 0; i < large_ClassName.size(); i++) {
            large.add(large_ClassName.get(i));
        }
        jsonData.put("LargeTest", large);

        JSONArray medium = new JSONArray();
        for (int i = 0; i < medium_ClassName.size(); i++) {
            medium.add(medium_ClassName.get(i));
        }
        jsonData.put("MediumTest", medium);

        JSONArray small = new JSONArray();
        for (int i = 0; i < small_ClassName.size(); i++) {
            small.add(small_ClassName.get(i));
        }
        jsonData.put("SmallTest", small);




        File file = new File(inputFilePath);
        String absolutePath = file.getAbsolutePath();
        String[] slice = absolutePath.split("/");

        // The output goes two directories above the apk file.
        String outputDirectory = "";
        // Index 0 is the empty piece before the leading slash, and the last two pieces are
        // dropped; for example, /home/u/app/build/x.apk splits into six pieces, and i runs from 1
        // to 3, giving /home/u/app.
        for(int i = 1; i < slice.length-2; i++){
            outputDirectory += "/"+slice[i];
        }


        try {
            File file2 = new File(outputDirectory+"/ClassNames.json");
            // createNewFile leaves an existing file in place, and the FileWriter then replaces its
            // contents.
            file2.createNewFile();
            FileWriter writer = new FileWriter(file2);

            writer.write(jsonData.toJSONString());
            writer.flush();
            writer.close();
        }
        catch (IOException e ){
            // A write failure is printed, and the program exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }

    }
}
