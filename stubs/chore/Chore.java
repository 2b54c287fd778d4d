/********************************************************
 * Chore: a plain stand-in for the tracker's Chore jar,
 * which can't be had here. It is built into
 * target/chore.jar and run as
 *      java -jar chore.jar [options...] <experiment>.zip
 * Input: the zip holds text files; each non-blank line is
 *      <stimulus> <time in s> <reversal distance in mm>
 * for one animal's response to one stimulus (distance 0:
 * the animal did not reverse).
 * Output: for each --plugin MeasureReversal::<stimulus>::
 * ...::postfix=<ext> option whose stimulus occurs in the
 * data, <zip without .zip>/<folder name>.<ext> with one
 * line per stimulus time, ascending, of 20 columns:
 * time, animals, non-reversals, reversals, mean reversal
 * distance, then zeros. Other options are ignored.
 *******************************************************/
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Chore {
    
    public static void main(String[] args) throws IOException {
        String zipPath = args[args.length-1];
        List<String[]> responses = new ArrayList<String[]>();
        
        //reads every response line of every file in the zip
        try{
            ZipFile zip = new ZipFile(zipPath);
            for(Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();){
                ZipEntry entry = e.nextElement();
                if(entry.isDirectory()){
                    continue;
                }
                BufferedReader input = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
                String line;
                while((line = input.readLine()) != null){
                    if(line.trim().length() > 0){
                        responses.add(line.trim().split("\\s+"));
                    }
                }
            }
            zip.close();
        } catch(IOException e){
            System.err.println("Chore: cannot read " + zipPath + ": " + e.getMessage());
            System.exit(1);
        }
        
        File folder = new File(zipPath.substring(0, zipPath.length()-4));
        folder.mkdirs();
        for(int i=0; i < args.length - 1; i++){
            if(!args[i].startsWith("MeasureReversal::")){
                continue;
            }
            String[] parts = args[i].split("::");
            String ext = null;
            for(String part: parts){
                if(part.startsWith("postfix=")){
                    ext = part.substring(8);
                }
            }
            
            //time -> {animals, non-reversals, reversals, summed distance}
            TreeMap<Double, double[]> rows = new TreeMap<Double, double[]>();
            for(String[] r: responses){
                if(r[0].equals(parts[1])){
                    double distance = Double.parseDouble(r[2]);
                    double[] row = rows.get(Double.parseDouble(r[1]));
                    if(row == null){
                        row = new double[4];
                        rows.put(Double.parseDouble(r[1]), row);
                    }
                    row[0]++;
                    if(distance == 0){
                        row[1]++;
                    } else{
                        row[2]++;
                        row[3] += distance;
                    }
                }
            }
            if(rows.isEmpty()){
                continue;
            }
            
            File out = new File(folder, folder.getName() + "." + ext);
            PrintWriter output = new PrintWriter(new FileWriter(out));
            for(Map.Entry<Double, double[]> row: rows.entrySet()){
                double[] v = row.getValue();
                output.print(number(row.getKey()) + " " + number(v[0]) + " " + number(v[1]) + " " +
                        number(v[2]) + " " + number(v[2] == 0 ? 0 : v[3]/v[2]));
                for(int j=5; j < 20; j++){
                    output.print(" 0");
                }
                output.println();
            }
            output.close();
            System.out.println("wrote " + out.getAbsolutePath());
        }
    }
    
    //whole numbers are written without a decimal point
    static String number(double d){
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
