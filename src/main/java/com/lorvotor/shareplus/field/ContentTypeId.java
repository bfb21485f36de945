/*
 * Names the kinds that ContentType.getContentTypeId assigns from an id prefix.
 * SPContentTypeUnknown serves both as the initial cached value and as the result for an id that
 * matched nothing. DocumentContentType uses these values to decide editability, and isDocument and
 * the title and body lookups switch on them.
 */
package com.lorvotor.shareplus.field;

public enum ContentTypeId {
	SPContentTypeUnknown,
	SPContentTypeDocument,
	SPContentTypeForm,
	SPContentTypePicture,
	SPContentTypeWiki,
	SPContentTypeFolder,
	SPContentTypeEvent,
	SPContentTypeIssue,
	SPContentTypeAnnouncement,
	SPContentTypeLink,
	SPContentTypeContact,
	SPContentTypeMessage,
	SPContentTypeTask,
	SPContentTypePost,
	SPContentTypeComment,
	SPContentTypeDiscussion,
	SPContentTypeExternal,
	SPContentTypeDocumentLink,
	SPContentTypeMeetingAttendee,
	SPContentTypeMeetingAgenda,
	SPContentTypeWorkflowTask,
	SPContentTypeAdministrativeTask,
	SPContentTypeWorkflowHistory,
	SPContentTypeDocumentSet,
	SPContentTypePage,
	SPContentTypeLinkToDocument,
	SPContentTypeMasterPage,
	SPContentTypeSystemMasterPage,
	SPContentTypeBasicPage,
	SPContentTypeSystemPageLayout,
	SPContentTypeDublinCoreColumns,
	SPContentTypeReportBuilder,
	SPContentTypeReportDataSource,
	SPContentTypeReportBuilderModel,
	SPContentTypeListViewStyle,
	SPContentTypeSurvey, SPContentTypeNintexWorkflowTask
}
