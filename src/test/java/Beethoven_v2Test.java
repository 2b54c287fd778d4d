/*
 * Drives Beethoven_v2 end to end and through single methods. The end-to-end tests build group
 * folders of experiment zips with zip and feed main its console answers with run. They then read
 * back the .trv/.prv files, the pooled .dat tables, and the gnuplot scripts and images left in the
 * group folders. Across the tests, the answers follow one order: x range, group count, each group
 * folder, whether to standardize, whether to draw the combined graph. The last tests call
 * runScripts, isRevFile, editFiles and createGnuplotScript on a fresh instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/********************************************************
 * Runs Beethoven_v2.main as its users do, with target/chore.jar
 * as Chore and the real octave and gnuplot, on group folders of
 * experiment zips in the Chore stand-in's input format.
 *******************************************************/
public class Beethoven_v2Test {
    /**
     * Resolved against the working directory when the class loads, so the tests must run from the
     * folder where the build puts target/chore.jar.
     */
    static final String CHORE = new File("target/chore.jar").getAbsolutePath();
    static final String TAP_ONLY = "MeasureReversal::tap::dt=1::collect=0.5::postfix=trv";
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    
    //e1: 3 of 4 and 1 of 4 taps reversed, e2: 5 of 6 and 2 of 6; light 1 of 2 and 2 of 2
    File twoExperimentGroup(String name) throws IOException{
        File group = tmp.newFolder(name);
        // Pooling 10 s across both zips gives (3+5)/(4+6) = 0.8 reversals and a mean distance of
        // (3·0.5+5·1)/8 = 0.8125. At 20 s the pooled rate is (1+2)/10 = 0.3, and the puffs give
        // 3/4 and (0.2+0.4+0.4)/3 = 1/3.
        zip(group, "e1", "tap 10 0.5", "tap 10 0.5", "tap 10 0.5", "tap 10 0", "tap 20 1", "tap 20 0", "tap 20 0",
                "tap 20 0", "puff 10 0.2", "puff 10 0");
        zip(group, "e2", "tap 10 1", "tap 10 1", "tap 10 1", "tap 10 1", "tap 10 1", "tap 10 0", "tap 20 1",
                "tap 20 1", "tap 20 0", "tap 20 0", "tap 20 0", "tap 20 0", "puff 10 0.4", "puff 10 0.4");
        return group;
    }
    
    /**
     * Writes one entry, responses.txt, whose lines are Chore's "stimulus time distance" records; a
     * distance of 0 counts as no reversal.
     */
    static void zip(File group, String experiment, String... lines) throws IOException{
        try(ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(group, experiment + ".zip")))){
            out.putNextEntry(new ZipEntry("responses.txt"));
            out.write(String.join("\n", lines).getBytes());
        }
    }
    
    /**
     * main reads its answers from System.in, so the whole reply script must be in place before the
     * call, one answer per line.
     */
    static void run(String answers, String... args) throws IOException{
        System.setIn(new ByteArrayInputStream(answers.getBytes()));
        Beethoven_v2.main(args);
    }
    
    static String read(File f) throws IOException{
        return new String(Files.readAllBytes(f.toPath()));
    }
    
    //the numeric rows of a saved .dat file
    static List<double[]> rows(File dat) throws IOException{
        List<double[]> rows = new ArrayList<double[]>();
        for(String line: Files.readAllLines(dat.toPath())){
            // Blank lines and "#" lines, such as the Octave header, are skipped, so only data rows
            // are parsed.
            if(line.trim().length() > 0 && !line.startsWith("#")){
                String[] s = line.trim().split("\\s+");
                double[] row = new double[s.length];
                for(int i=0; i < s.length; i++){
                    row[i] = Double.parseDouble(s[i]);
                }
                rows.add(row);
            }
        }
        return rows;
    }
    
    /**
     * Checks the first data row: time 10 in column 0, the pooled value in column 1 and the spread
     * in the last column.
     */
    static void assertPooled(File dat, double value, double sem) throws IOException{
        double[] first = rows(dat).get(0);
        assertEquals(10, first[0], 1e-9);
        assertEquals(value, first[1], 1e-4);
        assertEquals(sem, first[first.length-1], 1e-4);
    }
    
    /**
     * length() is 0 for a missing file, so this fails both when a graph is absent and when it is
     * empty.
     */
    static void assertGraphs(File group){
        assertTrue(new File(group, group.getName() + "_Freq.png").length() > 0);
        assertTrue(new File(group, group.getName() + "_Dist.png").length() > 0);
    }
    
    //the lab machine's Chore jar, put in place from target/chore.jar when missing
    static void desktopJar() throws IOException{
        File jar = new File("/home/labuser/Desktop/Current_Chore_2010_09_28.jar");
        // A jar already at that place is used as is; the parent folders are made first because
        // Files.copy does not create them.
        if(!jar.exists()){
            jar.getParentFile().mkdirs();
            Files.copy(Paths.get(CHORE), jar.toPath());
        }
    }
    
    @Test
    public void choreJarGivenPoolsExperimentsAndDrawsGraphs() throws IOException{
        File group = twoExperimentGroup("grp");
        // Answers: x range 10:40, one group, its folder, no standardizing, no combined graph.
        run("10:40\n1\n" + group + "\nn\nn\n", CHORE);
        
        String trv = read(new File(group, "e1/e1.trv"));
        assertTrue(trv.startsWith("# name: trv_e1\n# type: matrix\n# rows: 2\n# columns: 20\n"));
        assertTrue(read(new File(group, "e2/e2.prv")).startsWith("# name: prv_e2\n"));
        assertPooled(new File(group, "Tap_Freq.dat"), 0.8, 0.040825);
        assertPooled(new File(group, "Tap_Dist.dat"), 0.8125, 0.242061);
        // Light at 10 s: e1 has 1 of 2 reversing and e2 2 of 2, pooled as 3/4.
        assertPooled(new File(group, "Light_Freq.dat"), 0.75, 0.25);
        assertPooled(new File(group, "Light_Dist.dat"), 1.0 / 3, 0.094281);
        // Second row of Tap_Freq, for 20 s.
        assertEquals(0.3, rows(new File(group, "Tap_Freq.dat")).get(1)[1], 1e-9);
        assertGraphs(group);
    }
    
    @Test
    public void choreOptionsReplaceTheDefaults() throws IOException{
        File group = twoExperimentGroup("tapOnly");
        // Giving Chore options replaces the default plugin list, so no puff file and no Light
        // table or plot appear.
        run("10:40\n1\n" + group + "\nn\nn\n", CHORE, "--plugin", TAP_ONLY);
        
        assertTrue(new File(group, "Tap_Freq.dat").exists());
        assertFalse(new File(group, "e1/e1.prv").exists());
        assertFalse(new File(group, "Light_Freq.dat").exists());
        String script = read(new File(group, "tapOnly_gnuplotScript.p"));
        assertTrue(script.contains("plot 'Tap_Freq.dat'"));
        assertFalse(script.contains("Light"));
        assertGraphs(group);
    }
    
    @Test
    public void standardizeDividesByTheFirstPooledValue() throws IOException{
        File group = twoExperimentGroup("std");
        // The "y" answers the standardize question.
        run("10:40\n1\n" + group + "\ny\nn\n", CHORE);
        
        List<double[]> freq = rows(new File(group, "Tap_Freq.dat"));
        assertEquals(10, freq.get(0)[0], 1e-9);
        // 0.8 divided by itself; the spread in column 4 and the 20 s value 0.3 are divided by the
        // same 0.8.
        assertEquals(1, freq.get(0)[1], 1e-9);
        assertEquals(0.040825 / 0.8, freq.get(0)[4], 1e-4);
        assertEquals(0.3 / 0.8, freq.get(1)[1], 1e-9);
        assertEquals(1, rows(new File(group, "Light_Dist.dat")).get(0)[1], 1e-9);
        String script = read(new File(group, "std_gnuplotScript.p"));
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the
        // matches: one yrange line per graph.
        assertEquals(2, script.split("set yrange \\[0:1.2\\]", -1).length - 1);
        assertGraphs(group);
    }
    
    @Test
    public void combinedGraphPlotsTheFirstFourGroups() throws IOException{
        // Five groups are entered, one more than the combined graph takes.
        StringBuilder answers = new StringBuilder("10:40\n5\n");
        for(int i=1; i <= 5; i++){
            File group = tmp.newFolder("g" + i);
            zip(group, "e1", "tap 10 0.5", "tap 10 0", "puff 10 0.3");
            answers.append(group).append("\n");
        }
        // "n" declines standardizing and "y" asks for the combined graph, written to the parent
        // folder of the groups.
        run(answers + "n\ny\n", CHORE);
        
        String script = read(new File(tmp.getRoot(), "combinedGraph.p"));
        assertTrue(script.contains("/g4/Light_Dist.dat"));
        assertFalse(script.contains("/g5/"));
        // each plot command runs on with ", \" and ends at the fourth group's light entry
        for(String plot: script.split("\nplot ")){
            if(plot.startsWith("'")){
                // The body of a plot runs to the first blank line: two entries for each of the
                // four groups, tap and light.
                String[] lines = plot.substring(0, plot.indexOf("\n\n")).split("\n");
                assertEquals(8, lines.length);
                for(int i=0; i < 7; i++){
                    assertTrue(lines[i].endsWith(", \\"));
                }
                assertTrue(lines[7].contains("/g4/Light_") && !lines[7].endsWith("\\"));
            }
        }
        assertTrue(new File(tmp.getRoot(), "combinedGraph_Rprob.png").length() > 0);
        assertTrue(new File(tmp.getRoot(), "combinedGraph_Rdist.png").length() > 0);
    }
    
    @Test
    public void noArgumentsFindsTheChoreJarOnTheDesktop() throws IOException{
        desktopJar();
        File group = twoExperimentGroup("desk");
        // With no arguments main must find Chore itself, which desktopJar put in place.
        run("10:40\n1\n" + group + "\nn\nn\n");
        
        assertPooled(new File(group, "Tap_Freq.dat"), 0.8, 0.040825);
        assertGraphs(group);
    }
    
    @Test
    public void shortcutRunsOneGroupAndStillAsks() throws IOException{
        desktopJar();
        File group = twoExperimentGroup("short");
        // Arguments "d", the x range and one folder skip the first questions; the standardize and
        // combined-graph questions are still read from input.
        run("n\ny\n", "d", "10:40", group.getPath());
        
        assertPooled(new File(group, "Tap_Freq.dat"), 0.8, 0.040825);
        assertTrue(read(new File(group, "short_gnuplotScript.p")).contains("set xrange [10:40]"));
        assertGraphs(group);
        assertTrue(new File(tmp.getRoot(), "combinedGraph_Rprob.png").length() > 0);
    }
    
    @Test
    public void harmlessMistakesAreAskedAgain() throws IOException{
        File group = twoExperimentGroup("retry");
        // The jar argument does not exist, so the replies start with a blank line and the real
        // jar. After that come a blank folder line, a missing folder, a quoted path with a
        // trailing space, and word or capital yes/no replies. The run must still end with the same
        // pooled values.
        run("\n" + CHORE + "\n10:40\n1\n\n" + tmp.getRoot() + "/none\n'" + group + "' \nyes\nn\nN\nn\n",
                tmp.getRoot() + "/no.jar");
        
        assertPooled(new File(group, "Tap_Freq.dat"), 0.8, 0.040825);
        assertGraphs(group);
    }
    
    //a child that fills its error pipe before it ends its output must not hang the run
    @Test(timeout=20000)
    public void scriptsThatWriteMuchToStandardErrorFinish() throws IOException{
        File script = tmp.newFile("noisy.sh");
        // Writes 200000 characters to standard error, more than a pipe buffer usually holds, and
        // nothing to standard output.
        Files.write(script.toPath(), "head -c 200000 /dev/zero | tr '\\0' x >&2\n".getBytes());
        // The 20 s timeout fails the test if runScripts blocks on the child.
        new Beethoven_v2().runScripts("sh " + script);
    }
    
    @Test
    public void isRevFileComparesTheLastFourCharacters(){
        Beethoven_v2 pgm = new Beethoven_v2();
        assertTrue(pgm.isRevFile(new File("e1.trv"), ".trv"));
        assertFalse(pgm.isRevFile(new File("e1.prv"), ".trv"));
        // "trv" alone is three characters, so it does not match the four-character ".trv".
        assertFalse(pgm.isRevFile(new File("trv"), ".trv"));
    }
    
    @Test
    public void editFilesSetsTheGraphType() throws IOException{
        // Type 1 has only a .trv, type 2 only a .prv, type 3 both; each file holds one Chore-style
        // row.
        String[][] files = {{"x.trv"}, {"x.prv"}, {"x.trv", "x.prv"}};
        for(int type=1; type <= 3; type++){
            File experiment = tmp.newFolder("x" + type);
            for(String name: files[type-1]){
                Files.write(new File(experiment, name).toPath(), "10 1 0 1 0.5\n".getBytes());
            }
            Beethoven_v2 pgm = new Beethoven_v2();
            pgm.editFiles(experiment);
            assertEquals(type, pgm.graphType);
        }
    }
    
    @Test
    public void gnuplotScriptPlotsTheGraphTypesEntries() throws IOException{
        // The expected Freq plots: red tap, blue light, or both joined by ", \" with a line break.
        String[] freqPlots = {
                "plot 'Tap_Freq.dat' u 1:2:5 w yerrorbars pt 5 lt rgb \"#ff0000\" title \"Tap\"\n",
                "plot 'Light_Freq.dat' u 1:2:5 w yerrorbars pt 5 lt rgb \"#0000ff\" title \"Blue Light\"\n",
                "plot 'Tap_Freq.dat' u 1:2:5 w yerrorbars pt 5 lt rgb \"#ff0000\" title \"Tap\", \\\n" +
                        "'Light_Freq.dat' u 1:2:5 w yerrorbars pt 5 lt rgb \"#0000ff\" title \"Blue Light\"\n"};
        for(int type=1; type <= 3; type++){
            File group = tmp.newFolder("t" + type);
            Beethoven_v2 pgm = new Beethoven_v2();
            pgm.graphType = type;
            pgm.xScale = "10:40";
            pgm.createGnuplotScript(group, 2);
            String script = read(new File(group, "t" + type + "_gnuplotScript.p"));
            assertTrue(script.contains(freqPlots[type-1]));
            // The Dist plot must match the Freq plot with only the file names changed.
            assertTrue(script.contains(freqPlots[type-1].replace("Freq", "Dist")));
        }
    }
}
