// Stand-in for the vendor's tracking platform server: report files. A report is a table built
// from the messages of one unit or of every unit of a group in a time range, by the template's
// kind ("messages": one row per message; "summary": one row per unit), written as html (a table),
// xls (SpreadsheetML 2003 XML) or pdf (plain text lines, 64 per A4 page).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class Reports {

    static final List<String> FORMATS = Arrays.asList("html", "xls", "pdf");

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /** Local time text of a unix time, the offset in seconds east of UTC. */
    static String time(long time, long tzOffset) {
        return TIME.format(Instant.ofEpochSecond(time + tzOffset));
    }

    static String contentType(String format) {
        switch (format) {
            case "html": return "text/html; charset=utf-8";
            case "xls": return "application/vnd.ms-excel";
            default: return "application/pdf";
        }
    }

    static byte[] build(State.Template template, String object, List<State.Unit> units, boolean group,
                        long from, long to, long tzOffset, String format) {
        String title = template.name + ": " + object;
        String period = time(from, tzOffset) + " - " + time(to, tzOffset);
        List<String> columns = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        if ("messages".equals(template.kind)) {
            if (group)
                columns.add("Unit");
            columns.addAll(Arrays.asList("Time", "Latitude", "Longitude", "Speed (km/h)", "Course"));
            for (State.Unit unit : units) {
                for (State.Msg msg : State.messages(unit, from, to)) {
                    List<String> row = new ArrayList<>();
                    if (group)
                        row.add(unit.name);
                    row.addAll(Arrays.asList(time(msg.time, tzOffset),
                            String.format(Locale.ROOT, "%.6f", msg.lat), String.format(Locale.ROOT, "%.6f", msg.lon),
                            String.valueOf(msg.speed), String.valueOf(msg.course)));
                    rows.add(row);
                }
            }
        } else {
            columns.addAll(Arrays.asList("Unit", "Messages", "First", "Last", "Distance (km)", "Max speed", "Moving"));
            for (State.Unit unit : units) {
                List<State.Msg> msgs = State.messages(unit, from, to);
                double km = 0;
                long moving = 0;
                int max = 0;
                for (int i = 0; i < msgs.size(); i++) {
                    max = Math.max(max, msgs.get(i).speed);
                    if (i > 0) {
                        km += State.distanceKm(msgs.get(i - 1), msgs.get(i));
                        if (msgs.get(i).speed > 0)
                            moving += msgs.get(i).time - msgs.get(i - 1).time;
                    }
                }
                rows.add(Arrays.asList(unit.name, String.valueOf(msgs.size()),
                        msgs.isEmpty() ? "-" : time(msgs.get(0).time, tzOffset),
                        msgs.isEmpty() ? "-" : time(msgs.get(msgs.size() - 1).time, tzOffset),
                        String.format(Locale.ROOT, "%.2f", km), String.valueOf(max),
                        String.format(Locale.ROOT, "%d:%02d", moving / 3600, moving / 60 % 60)));
            }
        }
        switch (format) {
            case "html": return html(title, period, columns, rows);
            case "xls": return xls(title, period, columns, rows);
            default: return pdf(title, period, columns, rows);
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static byte[] html(String title, String period, List<String> columns, List<List<String>> rows) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body><h1>").append(escape(title))
                .append("</h1>\n<p>").append(escape(period)).append("</p>\n<table border=\"1\">\n<tr>");
        for (String column : columns)
            html.append("<th>").append(escape(column)).append("</th>");
        html.append("</tr>\n");
        for (List<String> row : rows) {
            html.append("<tr>");
            for (String cell : row)
                html.append("<td>").append(escape(cell)).append("</td>");
            html.append("</tr>\n");
        }
        return html.append("</table></body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] xls(String title, String period, List<String> columns, List<List<String>> rows) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<?mso-application progid=\"Excel.Sheet\"?>\n")
                .append("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\"")
                .append(" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n")
                .append("<Worksheet ss:Name=\"Report\"><Table>\n");
        xlsRow(xml, Arrays.asList(title));
        xlsRow(xml, Arrays.asList(period));
        xlsRow(xml, columns);
        for (List<String> row : rows)
            xlsRow(xml, row);
        return xml.append("</Table></Worksheet></Workbook>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void xlsRow(StringBuilder xml, List<String> cells) {
        xml.append("<Row>");
        for (String cell : cells) {
            boolean number = cell.matches("-?\\d+(\\.\\d+)?");
            xml.append("<Cell><Data ss:Type=\"").append(number ? "Number" : "String").append("\">")
                    .append(escape(cell)).append("</Data></Cell>");
        }
        xml.append("</Row>\n");
    }

    static byte[] pdf(String title, String period, List<String> columns, List<List<String>> rows) {
        // Fixed-width columns in Courier.
        int[] widths = new int[columns.size()];
        for (int c = 0; c < widths.length; c++) {
            widths[c] = columns.get(c).length();
            for (List<String> row : rows)
                widths[c] = Math.max(widths[c], row.get(c).length());
        }
        List<String> lines = new ArrayList<>(Arrays.asList(title, period, "", line(columns, widths)));
        for (List<String> row : rows)
            lines.add(line(row, widths));

        int perPage = 64;
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        // Objects: 1 catalog, 2 pages, 3 font, then a page and its content per page.
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++)
            kids.append(4 + 2 * p).append(" 0 R ");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pages; p++) {
            StringBuilder text = new StringBuilder("BT /F1 8 Tf 10 TL 36 806 Td\n");
            for (String line : lines.subList(p * perPage, Math.min(lines.size(), (p + 1) * perPage)))
                text.append('(').append(pdfText(line)).append(") Tj T*\n");
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xrefOffset = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static String line(List<String> cells, int[] widths) {
        StringBuilder line = new StringBuilder();
        for (int c = 0; c < cells.size(); c++)
            line.append(String.format("%-" + (widths[c] + 2) + "s", cells.get(c)));
        return line.toString().trim();
    }

    /** Latin-1 text with PDF string escapes; other characters become '?'. */
    private static String pdfText(String text) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\')
                out.append('\\');
            out.append(ch < 256 ? ch : '?');
        }
        return out.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
