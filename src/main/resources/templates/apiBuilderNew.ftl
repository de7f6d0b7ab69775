<div class="form-row">
    <label for="id">API ID</label>
    <span class="form-input"><input type="text" id="id" name="id" value="${apiKey}" readonly /></span>
</div>
