<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <title>API</title>
    <link rel="stylesheet" type="text/css" href="${contextPath}/plugin/org.prinevik.api.service.ApiBuilder/swagger-ui/swagger-ui.css" />
</head>
<body>
    <div id="swagger-ui"></div>
    <script src="${contextPath}/plugin/org.prinevik.api.service.ApiBuilder/swagger-ui/swagger-ui-bundle.js"></script>
    <script>
        window.ui = SwaggerUIBundle({
            spec: ${(spec!"{}")?replace("</", "<\\/")},
            dom_id: "#swagger-ui",
            deepLinking: true,
            persistAuthorization: false,
            onComplete: function() {
                window.ui.preauthorizeApiKey("api-id", "${(api_id!"")?js_string}");
                <#if api_key??>
                window.ui.preauthorizeApiKey("api-key", "${api_key?js_string}");
                </#if>
            }
        });
    </script>
</body>
</html>
