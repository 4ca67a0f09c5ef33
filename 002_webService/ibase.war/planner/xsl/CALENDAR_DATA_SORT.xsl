<?xml version="1.0" encoding="UTF-8"?>
<!-- The planner's data: its items in time order, after whatever else the data holds.
     eventStartDate is in the application date-time format, dd-MM-yyyy HH:mm:ss (APPL_DATE_FORMAT):
     sorted by its year, month, day and time. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" omit-xml-declaration="yes"/>
	<xsl:template match="/root">
		<root>
			<xsl:copy-of select="*[not(self::item)]"/>
			<xsl:for-each select="item">
				<xsl:sort select="substring(eventStartDate, 7, 4)"/>
				<xsl:sort select="substring(eventStartDate, 4, 2)"/>
				<xsl:sort select="substring(eventStartDate, 1, 2)"/>
				<xsl:sort select="substring(eventStartDate, 12)"/>
				<xsl:copy-of select="."/>
			</xsl:for-each>
		</root>
	</xsl:template>
</xsl:stylesheet>
