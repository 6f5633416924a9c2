/*
 * Stores contacts as name,email lines in addressbook.txt under the directory given to the
 * constructor, using UTF-8 for both reading and writing. getAddresses parses the file into Address
 * records; if reading throws, it creates the file, seeds one default record and saves it through
 * putAddresses. putAddresses writes back every record whose name and email are both non-empty.
 */
package net.fenvevex.addressbook;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DatabaseLayer {

    /**
     * Replaced by the constructor argument, which locates the file.
     */
    String homeDir = "/home/user/commander";
    String addressFile = "addressbook.txt";
    final static Charset ENCODING = StandardCharsets.UTF_8;

    public DatabaseLayer(String dataPath) {
        homeDir = dataPath;
    }

    public ArrayList<Address> getAddresses() {
        ArrayList<Address> records = new ArrayList<>();
        List<String> lines = null;

        try {
            String f = homeDir + File.separator + addressFile;
            Path path = Paths.get(f);

            System.out.println("trying: " + f);
            lines = Files.readAllLines(path, ENCODING);
        } catch (IOException ex) {
            System.out.println("No such file, creating.");
            // If no file exists, create one..
            Path path = Paths.get(homeDir);
            File file = new File(path.toString(), addressFile);
            System.out.println(file.toString());
            try {
                file.createNewFile();
            } catch (IOException ex1) {
                Logger.getLogger(DatabaseLayer.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
        if (lines != null) {
            for (String line : lines) {
                if (!line.isEmpty()) {
                    // A limit of 2 keeps any later commas in the email part: "Ann,x,y" gives name
                    // "Ann" and email "x,y"; a line with no comma is a name with an empty email.
                    String[] parts = line.split(",", 2);
                    Address rec = new Address();

                    rec.setName(parts[0]);
                    rec.setEmail(parts.length > 1 ? parts[1] : "");
                    System.out.println("name: " + rec.getName());
                    records.add(rec);
                }
            }
        } else {
            // Need to initialize the database.
            Address rec = new Address();
            rec.setName("Sysop");
            rec.setEmail("sysop@mail.example");
            records.add(rec);
            putAddresses(records);
        }

        return records;
    }

    public void putAddresses(ArrayList<Address> records) {
        String f = homeDir + File.separator + addressFile;
        Path path = Paths.get(f);
        List<String> lines = new ArrayList<>();
        StringBuilder line;

        for (Address addr : records) {
            // Records with an empty name or email are dropped, such as a blank row added but never
            // filled in.
            if (addr.getName().equals("") || addr.getEmail().equals("")) {
                continue;
            }
            line = new StringBuilder();
            line.append(addr.getName());
            line.append(",");
            line.append(addr.getEmail());
            lines.add(line.toString());
        }

        // When no record survives the filter, the file is left as it was instead of being emptied.
        if (!lines.isEmpty()) {
            try {
                Files.write(path, lines, ENCODING);
            } catch (IOException ex) {
                Logger.getLogger(DatabaseLayer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }
}
