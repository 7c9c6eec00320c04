/*
 * Holds the path of a student's uploaded file and its test-detail id, and builds the file's name
 * for a zip archive by moving the id from a prefix to a suffix.
 */
package at.letto.testquestion.dto.testresult;

import org.apache.commons.io.FilenameUtils;

public class StudentFileDto {
    private String file;
    private int idDetail;

    // Dateiname für studentFile erzeugen
    public String getZipName() {
        String name = FilenameUtils.getBaseName(file);
        String ext  = FilenameUtils.getExtension(file);
        // Only the leading "5_" is removed, so "5_15_x" gives "15_x".
        name = name.replaceFirst("^" + idDetail + "_", "");
        // Example: file "up/5_report.pdf" with idDetail 5 gives "report_5.pdf"; a file without an
        // extension ends in a dot.
        return name + "_" + idDetail + "." + ext;
    }

    public String getFile() {
        return file;
    }

    public int getIdDetail() {
        return idDetail;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setIdDetail(int idDetail) {
        this.idDetail = idDetail;
    }

    public StudentFileDto(String file, int idDetail) {
        this.file = file;
        this.idDetail = idDetail;
    }
}
