/*
 * Walks a folder tree and writes one semicolon-separated CSV line per file to a file on the
 * current user's Desktop. The constructor opens the writer, writes the header, walks the tree
 * through launch and closes the writer, so all work ends before it returns. Each line comes from
 * getAttributes: path, size, three disk dates, owner, ACL readers and writers, and six cells read
 * from the first sheet when the file opens as a spreadsheet.
 */
package fr.alvitec.xpose.example;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;

import org.jopendocument.dom.spreadsheet.Sheet;
import org.jopendocument.dom.spreadsheet.SpreadSheet;

public class Scan {

	private FileWriter writer;
	
	public Scan(final File root) throws IOException  {
		String user = System.getProperty("user.name");
		// FileWriter without append truncates, so each run replaces the earlier extraction for the
		// same user.
		writer = new FileWriter(new File("C:\\Users\\" + user + "\\Desktop\\extraction.de." + user + ".csv"));
		writer.write("Chemin;Taille;Date de creation disque;Date de dernier acces disque;Date de derniere modification disque;Proprietaire;Lecteurs;Modificateurs;Titre;Confidentialité;Commentaire;Version;Statut;Type\n");
		try {
			this.launch(null, root);
		} finally {
			writer.close();
		}
	}
	
	public void launch (final File parent, final File node) throws IOException {
		final File[] files = node.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					writer.write(getAttributes(file) + "\n");
				}
				
				// Every entry is recursed into, and for a plain file listFiles returns null, which
				// ends that branch.
				this.launch(node, file);
			}
		}
	}
	
	public String getAttributes(final File f) throws IOException {
		
		ArrayList<String> aclReaders = new ArrayList<String>();
		ArrayList<String> aclWriters = new ArrayList<String>();
		
		StringBuilder ret = new StringBuilder(f.getAbsolutePath() + ";");
		
		// Integer division rounds down, so 1500 bytes gives 1 Ko and any file under 1024 bytes
		// gives 0 Ko.
		ret.append(f.length() / 1024 + " Ko;");

		// Extract dates 
		final String path  = f.getAbsolutePath().substring(0, f.getAbsolutePath().lastIndexOf(f.getName()));
		final String name = f.getName();		
		
		final Path file = FileSystems.getDefault().getPath(path, name);
		BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
		
		// FileTime.toString gives ISO-8601 text, so the first ten characters keep only the
		// year-month-day part.
		ret.append(attr.creationTime().toString().substring(0,10) + ";");
		ret.append(attr.lastAccessTime().toString().substring(0,10) + ";");
		ret.append(attr.lastModifiedTime().toString().substring(0,10) + ";");	
		
		// Extract ACL
		AclFileAttributeView attrView = Files.getFileAttributeView(file, AclFileAttributeView.class);												
		ret.append(attrView.getOwner().getName() + ";");
		
		for (final AclEntry entry : attrView.getAcl()) {
			
			final AclEntryType type = entry.type();
			if (type == AclEntryType.ALLOW) {
				final UserPrincipal user = entry.principal();
				if (user.getName().startsWith("INETPSA")) {
					boolean isWriter = false;
					// An allowed entry counts as a writer when WRITE_DATA is among its
					// permissions. Otherwise the principal is listed as a reader.
					for (AclEntryPermission perm : entry.permissions()) {
						if (perm == AclEntryPermission.WRITE_DATA) {
							isWriter = true;
						}
					}
					if (isWriter) {
						aclWriters.add(user.getName());	
					}
					else {
						aclReaders.add(user.getName());	
					}
				}
				// Everyone is added as a reader only once
				else if (user.getName().equals("\\Tout le monde") && !aclReaders.contains("\\Tout le monde"))  {					
					aclReaders.add(user.getName());
				}
			}
		}
		// List.toString yields a bracketed, comma-separated form, so an empty list writes [].
		ret.append(aclReaders.toString() + ";");
		ret.append(aclWriters.toString() + ";");
		
		// Extract Metadata, left empty when the file is not a spreadsheet
		String title = "", conf = "", comm = "", version = "", statut = "", type = "";
		// Any failure, such as a file that isn't a spreadsheet, is swallowed. Fields read before
		// it keep their values and the rest stay empty.
		try {
			Sheet sheet = SpreadSheet.createFromFile(f).getSheet(0);

			title = sheet.getCellAt("C2").getTextValue();
			conf = sheet.getCellAt("C9").getTextValue();
			comm = sheet.getCellAt("C12").getTextValue();

			
			version = sheet.getCellAt("F2").getTextValue();
			statut  = sheet.getCellAt("F3").getTextValue();
			type    = sheet.getCellAt("F4").getTextValue();
		} catch (Exception e) {
		}

		ret.append(title + ";" + conf + ";" + comm + ";" + version + ";" + statut + ";" + type + ";");		

		return ret.toString();
	}
	

}
