/*
 * Persists templates and a change log as two JSON array files in one directory. Each mutation
 * reads the whole list through getAll or getLog, edits it in memory, and writes the whole file
 * back through writeAll or writeLog; nothing is cached between calls. Templates are matched by
 * exact, case-sensitive name. Read and write errors are logged and not thrown, so a failed read
 * yields an empty or partial list and a failed write returns normally.
 */
package com.ixvetro.libdropometer.model;

import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Repositório de templates e log de alterações, persistidos em JSON puro
 * via org.json.
 *
 * Arquivo de templates: {baseDir}/templates.json
 * Arquivo de changelog:  {baseDir}/templates_changelog.json
 *
 * As chamadas são síncronas.
 */
public class TemplateRepository {

    private static final String TAG = "TemplateRepository";
    private static final String TEMPLATES_FILE  = "templates.json";
    private static final String CHANGELOG_FILE  = "templates_changelog.json";

    /**
     * Fixed at construction; both files live directly inside it.
     */
    private final File baseDir;

    public TemplateRepository(File baseDir) {
        this.baseDir = baseDir;
        // The result of mkdirs is not checked here; the log line below records whether the
        // directory exists afterwards.
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        IxvetroLogger.writeLine(TAG, "TemplateRepository initialized. baseDir=" + baseDir.getAbsolutePath() + " exists=" + baseDir.exists());
    }

    /** Diretório base onde os arquivos são armazenados. */
    public File getBaseDir() {
        return baseDir;
    }

    // ----------------------------------------------------------------
    // Templates
    // ----------------------------------------------------------------

    /** Retorna todos os templates salvos. Retorna lista vazia se o arquivo não existir. */
    public List<Template> getAll() {
        List<Template> templates = new ArrayList<>();
        File file = new File(baseDir, TEMPLATES_FILE);
        IxvetroLogger.writeLine(TAG, "getAll: file=" + file.getAbsolutePath() + " exists=" + file.exists());
        if (!file.exists()) {
            return templates;
        }
        try {
            String json = readFile(file);
            // If the file content is not a JSON array, this throws and the outer catch returns the
            // empty list.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // A malformed entry is skipped; the entries after it are still read.
                try {
                    templates.add(fromJson(array.getJSONObject(i)));
                } catch (Exception e) {
                    IxvetroLogger.writeLine(TAG, "Skipping malformed template " + i + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // No exception reaches the caller.
            IxvetroLogger.writeLine(TAG, "Error reading templates: " + e.getMessage());
        }
        return templates;
    }

    /** Salva um template novo ou atualiza um existente (match por nome). */
    public void save(Template template) {
        // Replaces the first entry with the same name in place, keeping its position, or appends
        // at the end: saving a new B into [A, B] replaces index 1, while saving C gives [A, B, C].
        List<Template> templates = getAll();
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).getName().equals(template.getName())) {
                templates.set(i, template);
                writeAll(templates);
                return;
            }
        }
        templates.add(template);
        writeAll(templates);
    }

    /** Substitui o template com o nome original pelo template atualizado. */
    public void update(String originalName, Template updated) {
        // Matched by the old name, so a rename works: update("A", a template named "A2") puts it
        // at A's index. If originalName is absent, nothing is written. The new name is not checked
        // against other entries.
        List<Template> templates = getAll();
        for (int i = 0; i < templates.size(); i++) {
            if (templates.get(i).getName().equals(originalName)) {
                templates.set(i, updated);
                writeAll(templates);
                return;
            }
        }
    }

    /** Remove o template com o nome informado. */
    public void delete(String name) {
        // Removes every entry with that name and rewrites the file even when none matched.
        List<Template> templates = getAll();
        templates.removeIf(t -> t.getName().equals(name));
        writeAll(templates);
    }

    /**
     * Busca um template pelo nome exato.
     *
     * @return o template encontrado ou {@code null} se não existir.
     */
    public Template findByName(String name) {
        // Null or empty names return null without reading the file.
        if (name == null || name.isEmpty()) return null;
        List<Template> all = getAll();
        IxvetroLogger.writeLine(TAG, "findByName: looking for '" + name + "' among " + all.size() + " templates");
        for (Template t : all) {
            IxvetroLogger.writeLine(TAG, "findByName: checking '" + t.getName() + "'");
            if (t.getName().equals(name)) return t;
        }
        return null;
    }

    // ----------------------------------------------------------------
    // Log de alterações
    // ----------------------------------------------------------------

    public List<TemplateLogEntry> getLog() {
        // Unlike getAll, an element that is not an object stops the loop, keeping only the entries
        // before it.
        List<TemplateLogEntry> log = new ArrayList<>();
        File file = new File(baseDir, CHANGELOG_FILE);
        if (!file.exists()) {
            return log;
        }
        try {
            String json = readFile(file);
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                log.add(logFromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error reading changelog: " + e.getMessage());
        }
        return log;
    }

    public void appendLog(TemplateLogEntry entry) {
        // Each append rereads and rewrites the whole log, and new entries go at the end.
        List<TemplateLogEntry> log = getLog();
        log.add(entry);
        writeLog(log);
    }

    // ----------------------------------------------------------------
    // I/O privado
    // ----------------------------------------------------------------

    private void writeAll(List<Template> templates) {
        // Any exception from serialising or writing is logged here, so callers such as save get no
        // signal of failure.
        try {
            JSONArray array = new JSONArray();
            for (Template t : templates) {
                array.put(toJson(t));
            }
            writeFile(new File(baseDir, TEMPLATES_FILE), array.toString());
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error writing templates: " + e.getMessage());
        }
    }

    private void writeLog(List<TemplateLogEntry> log) {
        try {
            JSONArray array = new JSONArray();
            for (TemplateLogEntry e : log) {
                array.put(logToJson(e));
            }
            writeFile(new File(baseDir, CHANGELOG_FILE), array.toString());
        } catch (Exception e) {
            IxvetroLogger.writeLine(TAG, "Error writing changelog: " + e.getMessage());
        }
    }

    // ----------------------------------------------------------------
    // Serialização JSON
    // ----------------------------------------------------------------

    private static Template fromJson(JSONObject obj) throws Exception {
        Template t = new Template();
        // The name and the four bounds are required, and a missing one throws, which makes getAll
        // skip the entry. A missing unit or algorithm falls back to the constructor defaults.
        t.setName(obj.getString(Template.KEY_NAME));
        t.setExpectedMin(obj.getDouble(Template.KEY_EXPECTED_MIN));
        t.setExpectedMax(obj.getDouble(Template.KEY_EXPECTED_MAX));
        t.setAcceptableMin(obj.getDouble(Template.KEY_ACCEPTABLE_MIN));
        t.setAcceptableMax(obj.getDouble(Template.KEY_ACCEPTABLE_MAX));
        // These fallbacks equal Template's no-argument constructor defaults.
        t.setUnit(obj.optString(Template.KEY_UNIT, "º"));
        t.setAlgorithm(obj.optInt(Template.KEY_ALGORITHM, Template.ALGORITHM_YOUNG_LAPLACE));
        return t;
    }

    /**
     * In org.json, putting a null value removes the key, so a null unit reads back as the default
     * and a null name makes getAll skip the entry.
     */
    private static JSONObject toJson(Template t) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put(Template.KEY_NAME,           t.getName());
        // org.json rejects NaN or infinite doubles, and writeAll then catches the exception and
        // leaves the file unchanged.
        obj.put(Template.KEY_EXPECTED_MIN,   t.getExpectedMin());
        obj.put(Template.KEY_EXPECTED_MAX,   t.getExpectedMax());
        obj.put(Template.KEY_ACCEPTABLE_MIN, t.getAcceptableMin());
        obj.put(Template.KEY_ACCEPTABLE_MAX, t.getAcceptableMax());
        obj.put(Template.KEY_UNIT,           t.getUnit());
        obj.put(Template.KEY_ALGORITHM,      t.getAlgorithm());
        return obj;
    }

    private static TemplateLogEntry logFromJson(JSONObject obj) throws Exception {
        // Every field is optional: missing ones become empty strings and a zero timestamp, so one
        // sparse entry does not abort getLog.
        TemplateLogEntry e = new TemplateLogEntry();
        e.setUserEmail(obj.optString("userEmail", ""));
        e.setTemplateName(obj.optString("templateName", ""));
        e.setAction(obj.optString("action", ""));
        e.setTimestamp(obj.optLong("timestamp", 0L));
        return e;
    }

    private static JSONObject logToJson(TemplateLogEntry e) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("userEmail",      e.getUserEmail());
        obj.put("templateName",   e.getTemplateName());
        obj.put("action",         e.getAction());
        obj.put("timestamp",      e.getTimestamp());
        return obj;
    }

    /**
     * Lines are joined without separators; JSON tolerates this between tokens. FileReader uses the
     * platform default charset.
     */
    private static String readFile(File file) throws Exception {
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        }
    }

    private static void writeFile(File file, String content) throws Exception {
        // FileWriter truncates the file on open, so each write replaces the whole content.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(content);
        }
    }
}
