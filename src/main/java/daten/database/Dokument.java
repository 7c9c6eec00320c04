/*
 * Persists an uploaded file's metadata together with either its bytes or a reference to a copy
 * kept by the image service, and lets it be looked up by id or by its md5 value. setInhalt is the
 * upload path: it reads the bytes, derives the extension, then asks the image service whether its
 * file system works. If the service reports a problem, the bytes go into content and md5 is
 * computed here; otherwise the service stores the file and its returned name, minus the extension,
 * becomes md5. getFileNameWeb and getWebPath rebuild that stored name and its URL from md5 and
 * typ, while toXML and the XML constructor carry the metadata but not content.
 */
package daten.database;

import at.letto.ServerConfiguration;
import at.letto.globalinterfaces.ImageService;
import at.letto.tools.ENCRYPT;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.components.Msg;
import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.primefaces.model.file.UploadedFile;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name="dokumente")
@NamedQueries({
		  @NamedQuery(name="Dokument.findAll", query="SELECT d FROM Dokument d"),
		  @NamedQuery(name="Dokument.findMD5", query="SELECT d FROM Dokument d where d.md5 like :md5"),
		  @NamedQuery(name="Dokument.findID", query="SELECT d FROM Dokument d where d.id = :id"),
})
@CascadeOnDelete
public class Dokument implements Serializable, XMLsaveable {


	public static final String XMLTAG="Dokument";
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID",unique=true, nullable=false)
	private int id;

	// Inverse side of the Activity relation; the dokument field in Activity owns the join column.
	@OneToMany(mappedBy="dokument")
	private List<Activity> activities = new ArrayList<Activity>();

	// Hashes the in-memory content; setInhalt calls it on the branch where the bytes are kept in
	// the database.
	public void calcMD5() {
		md5 = ENCRYPT.md5falsch(content);
	}

	// getSingleResult throws NoResultException if no row has this id, unlike findMD5, which
	// returns null.
	public static Dokument find(long id, EntityManager em) {
		return em.createNamedQuery("Dokument.findID", Dokument.class).setParameter("id", id).getSingleResult();
	}
	
	// Returns null when nothing matches and the first row of the list when several do. The query
	// compares with like, so % or _ inside md5 act as wildcards.
	public static Dokument findMD5(String md5, EntityManager em) {
		try {
			return em.createNamedQuery("Dokument.findMD5", Dokument.class).setParameter("md5", md5).getSingleResult();
		} catch (NonUniqueResultException e) {
			return em.createNamedQuery("Dokument.findMD5", Dokument.class).setParameter("md5", md5).getResultList().get(0);
		}catch (NoResultException e) {
			return null;
		}
	}

	// Reads getSize() bytes into an array sized by that value cast to int. The extension regex
	// takes the text after the last dot in lower case, e.g. "Report.Final.PDF" gives "pdf", and a
	// name without a dot gives "". An IOException is reported through Msg and leaves the fields
	// already set as they are.
	public void setInhalt(UploadedFile file) {
		
		try (InputStream input = file.getInputStream()) {
			ImageService imgService = ServerConfiguration.service.getImageService();
			
			byte[] fileContent = new byte[(int) file.getSize()];
			input.readNBytes(fileContent, 0, fileContent.length);
			final String fileName = file.getFileName();
			String ext = "";
			Matcher m = Pattern.compile(".*\\.([^\\.]+)$").matcher(fileName);
			if (m.find()) {
				ext = m.toMatchResult().group(1).toLowerCase();
			}
			typ = ext;
			fileSize = file.getSize();
			filename = fileName;
			// A non-empty result from checkFilesystem means the service cannot store the file, so
			// the bytes fall back into the content column.
			if (!imgService.checkFilesystem().isEmpty()) {
				Msg.err("Bild konnte nicht am Filesystem abgelgt werden!","");
				content = fileContent;
				calcMD5();
			} else {
				md5 = imgService.saveByteArrayImage(fileContent, typ);
				// Strips ".typ" from the stored name so md5 holds only the hash part, e.g.
				// "abc.png" becomes "abc"; typ is taken literally, and an empty typ removes every dot.
				md5 = md5.replaceAll("\\."+Pattern.quote(typ),"");
			}			
		} catch (IOException e) {
			Msg.err("Err. beim Hochladen der Datei", "");
		}
		
	}
	
	// E.g. md5 "abc" and typ "png" give "abc.png", the name the image service stored on the other
	// branch of setInhalt.
	public String getFileNameWeb() {
		return getMd5()+"."+typ;
	}
	public String getWebPath() {
		ImageService imgService = ServerConfiguration.service.getImageService();
		return imgService.getURL(getFileNameWeb());
	}

	private String filename;
	private String typ;
	private long fileSize;
	// Unique column, so two rows cannot hold the same md5 value in the database.
	@Column(unique=true)
	private String md5;
	@Lob
	private byte[] content;

	// Writes filename, fileSize, md5 and typ; the id element is always written as 0 and content is
	// not written at all.
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
		xml.add(XMLnode.XMLInt(tabs+1, "id", 0L));
		xml.add(XMLnode.XMLString(tabs+1, "filename", filename));
		xml.add(XMLnode.XMLInt(tabs+1, "fileSize", fileSize));
		xml.add(XMLnode.XMLString(tabs+1, "md5", md5));
		xml.add(XMLnode.XMLString(tabs+1, "typ", typ));
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");

	}
	

	// Starts the activities list with only the given parent and does not touch the parent's side
	// of the relation. fileSize is read through getIntNode.
	public Dokument(Activity parent, Node n, XMLconfig conf) {
		NodeList c = n.getChildNodes();
		this.activities = new ArrayList<Activity>();
		this.activities.add(parent);
		for(int i=0;i<c.getLength();i++) {
			Node node = c.item(i);
			if (node.getNodeType()==Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) id=XMLnode.getIntNode(node);
				if (node.getNodeName().equals("filename")) filename=XMLnode.getStringNode(node);
				if (node.getNodeName().equals("fileSize")) fileSize=XMLnode.getIntNode(node);
				if (node.getNodeName().equals("md5")) md5=XMLnode.getStringNode(node);
				if (node.getNodeName().equals("typ")) typ=XMLnode.getStringNode(node);
			}
		}

	}

	public Dokument() {



	}

	public int getId() {
		return this.id;
	}

	public List<Activity> getActivities() {
		return this.activities;
	}

	public String getFilename() {
		return this.filename;
	}

	public String getTyp() {
		return this.typ;
	}

	public long getFileSize() {
		return this.fileSize;
	}

	public String getMd5() {
		return this.md5;
	}

	public byte[] getContent() {
		return this.content;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setActivities(List<Activity> activities) {
		this.activities = activities;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	
}
