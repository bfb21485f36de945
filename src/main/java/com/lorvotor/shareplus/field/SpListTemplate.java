package com.lorvotor.shareplus.field;

import android.util.SparseArray;

/**
 * SharePoint server rendering templates, keyed by their numeric template id.
 */
public enum SpListTemplate {
    /**
     * Generic custom list server rendering template.
     */
    SPListTemplateGeneric(100),
    /**
     * Document library server rendering template.
     */
    SPListTemplateDocumentLibrary(101),
    /**
     * Survey server rendering template.
     */
    SPListTemplateSurvey(102),
    /**
     * Links server rendering template.
     */
    SPListTemplateLinks(103),
    /**
     * Announcements server rendering template.
     */
    SPListTemplateAnnouncements(104),
    /**
     * Contacts list server rendering template.
     */
    SPListTemplateContacts(105),
    /**
     * Events list server rendering template.
     */
    SPListTemplateEvents(106),
    /**
     * Tasks list server rendering template.
     */
    SPListTemplateTasks(107),
    /**
     * Discussion board server rendering template.
     */
    SPListTemplateDiscussionBoard(108),
    /**
     * Picture Library server rendering template.
     */
    SPListTemplatePictureLibrary(109),
    /**
     * Data Sources Library server rendering template.
     */
    SPListTemplateDataSourcesLibrary(110),
    /**
     * XML Form Library server rendering template.
     */
    SPListTemplateXMLFormLibrary(115),
    /**
     * Wiki Page Library server rendering template.
     */
    SPListTemplateWikiPageLibrary(119),
    /**
     * No-code public list server rendering template.
     */
    SPListTemplateNoCodePublic(122),
    /**
     * Project task list server rendering template.
     */
    SPListTemplateProjectTasks(150),
    /**
     * Meeting Series server rendering template.
     */
    SPListTemplateMeetingSeries(200),
    /**
     * Meeting Attendees server rendering template.
     */
    SPListTemplateMeetingAttendees(202),
    /**
     * Meeting Agenda server rendering template.
     */
    SPListTemplateMeetingAgenda(201),
    /**
     * Meeting Decisions server rendering template.
     */
    SPListTemplateMeetingDecisions(204),
    /**
     * Meeting Objectives server rendering template.
     */
    SPListTemplateMeetingObjectives(207),
    /**
     * Meeting Text Box server rendering template.
     */
    SPListTemplateMeetingTextBox(210),
    /**
     * Meeting Things to Bring server rendering template.
     */
    SPListTemplateMeetingThingsToBring(211),
    /**
     * Meeting Home Page Library server rendering template.
     */
    SPListTemplateMeetingHomePageLibrary(212),
    /**
     * Blog Posts server rendering template.
     */
    SPListTemplateBlogPosts(301),
    /**
     * Blog Comments server rendering template.
     */
    SPListTemplateBlogComments(302),
    /**
     * Blog Categories server rendering template.
     */
    SPListTemplateBlogCategories(303),
    /**
     * Report Library server rendering template.
     */
    SPListTemplateReportLibrary(433),
    /**
     * External List server rendering template.
     */
    SPListTemplateExternalList(600),
    /**
     * Page Library server rendering template.
     */
    SPListTemplatePageLibrary(850),
    /**
     * Asset Library server rendering template.
     */
    SPListTemplateAssetLibrary(851),
    /**
     * Issue Tracking server list rendering template.
     */
    SPListTemplateIssueTracking(1100),
    /**
     * Administrator Tasks List server rendering template.
     */
    SPListTemplateAdministratorTasksList(1200),
    /**
     * Personal document Library server rendering template.
     */
    SPListTemplatePersonalDocumentLibrary(2002),
    /**
     * Private Document Library server rendering template.
     */
    SPListTemplatePrivateDocumentLibrary(2003),
    /**
     * Codes must stay unique, because byCode keeps only the last constant put for a code.
     * Constants need not be in code order.
     */
    ;

    /**
     * Filled once in the static initializer after all constants exist, and only read afterwards.
     * SparseArray keys on int without boxing.
     */
    private static final SparseArray<SpListTemplate> byCode = new SparseArray<>();

    static {
        for (SpListTemplate item : values()) {
            byCode.put(item.code, item);
        }
    }

    private final int code;

    SpListTemplate(int code) {
        this.code = code;
    }

    /**
     * Returns null for any code with no constant. SpList treats that null as "no template".
     */
    public static SpListTemplate fromCode(int code) {
        return byCode.get(code);
    }
}
